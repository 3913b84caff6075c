/*
 * Routes JSON messages from a chat webview running in a JCEF browser to IDE actions, and answers
 * them with typed replies sent back through sendToWebview. The handle method switches on the
 * command string. Most branches parse msg with Gson into a request type, do the work (editor
 * edits, diff windows, file navigation, server calls through the shared coderiderClient, settings
 * navigation) and reply with a GetResponse whose type is the command plus "Response" and which
 * carries the caller's requestId. Code-block and chat actions also look up the originating
 * conversation message by msgId to record usage through TrackService; failures in that lookup are
 * only logged. Editor work is posted to the UI thread with invokeLater, chat submission runs on an
 * IO coroutine, and the "mounted" and "routed" messages set up theme tracking and the initial chat
 * state the webview needs.
 */
package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.client.CoderiderClient
import cn.lordario.kilo.jetbrains.client.CoderiderClient.GetIdeCommandRequest
import cn.lordario.kilo.jetbrains.client.DeleteIdeCommandRequest
import cn.lordario.kilo.jetbrains.client.GetCommandsRequest
import cn.lordario.kilo.jetbrains.client.PostIdeRequest
import cn.lordario.kilo.jetbrains.client.PutIdeCommandUpdateRequest
import cn.lordario.kilo.jetbrains.client.coderiderClient
import cn.lordario.kilo.jetbrains.common.AppendToFile
import cn.lordario.kilo.jetbrains.common.AuthStatus
import cn.lordario.kilo.jetbrains.common.ChatChangeModel
import cn.lordario.kilo.jetbrains.common.ChatConfigReq
import cn.lordario.kilo.jetbrains.common.ChatRegenerate
import cn.lordario.kilo.jetbrains.common.ChatSubmit
import cn.lordario.kilo.jetbrains.common.CommandRequest
import cn.lordario.kilo.jetbrains.common.CoderiderAuth
import cn.lordario.kilo.jetbrains.common.Command
import cn.lordario.kilo.jetbrains.common.Conversation
import cn.lordario.kilo.jetbrains.common.ConversationReq
import cn.lordario.kilo.jetbrains.common.Copy
import cn.lordario.kilo.jetbrains.common.Diff
import cn.lordario.kilo.jetbrains.common.GetPublicConfig
import cn.lordario.kilo.jetbrains.common.GetResponse
import cn.lordario.kilo.jetbrains.common.GlobalStatus
import cn.lordario.kilo.jetbrains.common.InsertToCursor
import cn.lordario.kilo.jetbrains.common.LastCoderiderServerHost
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.MessageWithId
import cn.lordario.kilo.jetbrains.common.ModelsList
import cn.lordario.kilo.jetbrains.common.ModelsListMessage
import cn.lordario.kilo.jetbrains.common.PublicConfig
import cn.lordario.kilo.jetbrains.common.Route
import cn.lordario.kilo.jetbrains.common.Routed
import cn.lordario.kilo.jetbrains.common.SkipToFile
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import cn.lordario.kilo.jetbrains.composer.prompts.getNaturalCmp
import cn.lordario.kilo.jetbrains.composer.service.IdeaService
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.editor.MyVirtualFile
import cn.lordario.kilo.jetbrains.editor.settings.SettingsEditorProvider
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient.CommandType
import cn.lordario.kilo.jetbrains.services.context.FileIndexer
import cn.lordario.kilo.jetbrains.utils.getWorkSpaceRagStatus
import cn.lordario.kilo.jetbrains.utils.handleAppendToFile
import cn.lordario.kilo.jetbrains.utils.insertString
import cn.lordario.kilo.jetbrains.utils.replaceString
import cn.lordario.kilo.jetbrains.utils.sendToWebview
import cn.lordario.kilo.jetbrains.utils.updateTheme
import cn.lordario.kilo.jetbrains.utils.webLaunchInScope
import cn.lordario.kilo.jetbrains.utils.defaultLaunchInScope
import cn.lordario.kilo.jetbrains.utils.writeFile

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.util.messages.MessageBusConnection

import java.awt.datatransfer.StringSelection
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Maximum text length of a file that is sent to the webview
private const val MAX_FILE_SIZE = 1 * 1024 * 1024

/**
 * One instance serves one project and one browser. It keeps its own state across messages (the
 * rich-content file cache and the theme listener connection), while config, modelConfig and the
 * top-level coderiderClient are shared settings or globals that some branches read and others
 * overwrite.
 */
class MessageHandler(val project: Project,val browser: JBCefBrowser) {
    /**
     * Used only by chatSubmit, so that tracking and the chat request run off the thread that
     * called handle.
     */
    private val ioCoroutineScope = CoroutineScope(Dispatchers.IO)
    val logger = Logger.getInstance(MessageHandler::class.java)

    /**
     * Shared parse, run and track path for code-block actions. The handler callback does the work;
     * trackCallBack then receives the conversation's model name, the stored message's command type
     * and commandTrackType. The "diff" branch passes TrackService::codeBlockCommandUsage with
     * "diff".
     */
    private inline fun <reified T:MessageWithId> handleMessage(
        project: Project,
        msg: String?,
        commandTrackType: String = "",
        trackCallBack: (modelName:String,commandType:String,commandTrackType:String) -> Unit = {_,_,_ -> },
        noinline handler: (T, project: Project) -> Unit = {_,_ -> },
    ) {
        // A null msg, or JSON that Gson turns into null, skips both the handler and tracking.
        msg?.let {
            val message = gson.fromJson(it, T::class.java)
            message?.let {
                // The handler runs outside the try below, so its exceptions reach the caller of
                // handle; only the tracking lookup is guarded.
                handler(it, project)
                try {
                    val conversation = ChatHandler.getConversation(project)
                    val modelName = conversation.model
                    // The !! on the message lookup and on its commandType turn an unknown msgId,
                    // or a message with no command type, into an exception that the catch logs
                    // instead of tracking.
                    val message = conversation.messages[it.msgId]!!
                    val commandType = message.commandType!!
                    trackCallBack(modelName, commandType, commandTrackType)
                }catch (e: Throwable) {
                    logger.error("Error handling ${T::class.simpleName}", e)
                }
            }
        }
    }
    /**
     * Plain Gson used for request parsing; prettyGson is used only to format the exported model
     * list file.
     */
    val gson = Gson()
    val prettyGson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Caches rich-content virtual files keyed by their issue JSON text, so asking for the same
     * issue again yields the same MyVirtualFile instance.
     */
    private val openFiles = ConcurrentHashMap<String, MyVirtualFile>()
    /**
     * Holds the current theme listener subscription so that a repeated "mounted" can disconnect
     * the old one before subscribing again.
     */
    private var themeConnection: MessageBusConnection? = null
    private val composerProvider: ComposerProvider = project.service()
    /**
     * Mutable plugin settings. getPublicConfig writes the server host and security statement into
     * it, and chatInit reads the hosts and user fields from it.
     */
    internal val config = CockpitConfiguration.getInstance().state
    private val modelConfig = ModelsConfiguration.getInstance().state

    /**
     * Returns the value of the matching when branch. That is mostly whatever sendToWebview or the
     * called method returns, null for unparsable routing data, and Unit for unknown commands,
     * which are ignored.
     */
    fun handle(command: String, requestId: String, msg: String, msgJsonObject: JsonObject): Any? {
        return when (command) {
            "postErrorMessage" -> {
                // The payload string becomes the message text. The reply type is
                // "postErrorMessageError", and it goes straight to this browser rather than
                // through the project.
                val type = msgJsonObject.get("payload").asString
                val response = mapOf(
                    "type" to command + "Error",
                    "requestId" to requestId,
                    "message" to type,
                )
                sendToWebview(response, browser)
            }

            "getActiveFileSelection" -> {
                // Runs on the UI thread because it reads editor state. Exceptions are only
                // printed, so the webview gets no reply when this fails.
                invokeLater {
                    try {
                        val responseType = command + "Response"
                        val response = getActiveFileSelectionMock()
                        val getResponse = GetResponse(responseType, response, requestId)
                        sendToWebview(getResponse, project)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }

            "modelList" -> {
                // Replaces the stored model list with the models array of the incoming message.
                val models = gson.fromJson(msg, ModelsList::class.java)
                ModelsConfiguration.getInstance().updateModels(models.models)
            }

            "getWorkSpaceRagStatus" -> {
                try {
                    // Any failure is passed to handleError together with the command, the
                    // requestId and the exception message, instead of a normal response.
                    val status = getWorkSpaceRagStatus(project)
                    val commandType = command + "Response"
                    val response = mapOf(
                        "ragStatus" to status
                    )
                    val getResponse = GetResponse(commandType, response, requestId)
                    sendToWebview(getResponse, project)
                }catch (e: Throwable) {
                    handleError(browser = browser, command = command, requestId = requestId, errMsg = e.message)
                }
            }

            "chatSubmit" -> {
                // The payload is parsed on the calling thread; tracking and the chat request then
                // run on the IO scope, so handle returns before the chat answer exists.
                val payload = gson.fromJson(msg, ChatSubmit::class.java).payload
                ioCoroutineScope.launch {
                    //调用埋点.开启了编程知识问答，使用kb，则命令搜索来源为kb而不是 natural
                    val commandType = payload.commandType?.let { CommandType.toEnum(it) }
                    // A knowledge-base project id switches tracking to rag unless the command is
                    // on_boarding. For example, kbProjectId "7" with any other type tracks rag,
                    // and an empty kbProjectId with no commandType tracks chat.
                    val realCommandType =
                        if (payload.kbProjectId.isNullOrEmpty() || CommandType.on_boarding == commandType) {
                            commandType ?: CommandType.chat
                        } else {
                            CommandType.rag
                        }
                    TrackService.commandUsage(
                        ChatHandler.getConversation(project).model,
                        realCommandType
                    )
                    // A failed submit shows its exception message inside the chat when there is
                    // one; it is also printed, and nothing is rethrown.
                    try {
                        ChatHandler.handleChatSubmit(project, payload)
                    } catch (e: Throwable) {
                        e.message?.let {
                            ChatHandler.insertError(project, it)
                        }
                        e.printStackTrace()
                    }
                }
            }

            "chatClearContext" -> {
                // The msgId is read directly from the raw JSON object rather than through a typed
                // request class.
                ChatHandler.chatClearContext(project, msgJsonObject.get("msgId").asString)
            }

            "getLastActiveFileList" -> {
                invokeLater {
                    try {
                        val commandType = command + "Response"
                        // Collects the files tracked by FileIndexer on the UI thread, since it
                        // reads their documents, and sends path, text and language for each.
                        val fileList = project.service<FileIndexer>().trackedFiles.values.let { files ->
                            project.basePath?.let { basePath ->
                                files.filter {
                                    // This is a plain string prefix test on the path. When the
                                    // project has no basePath, every tracked file is kept.
                                    it.path.startsWith(basePath)
                                }
                            } ?: files
                        }
                        .filter {
                            // Files of MAX_FILE_SIZE characters or more are dropped. For example,
                            // a 2,000,000-character file is skipped while a 500-character file is
                            // sent.
                            it.document.text.length < MAX_FILE_SIZE
                        }
                        .map {
                            mapOf(
                                "path" to it.path,
                                "contents" to it.document.text,
                                "language" to it.language
                            )
                        }
                        val response = mapOf(
                            "filePathList" to fileList
                        )
                        val getResponse = GetResponse(commandType, response, requestId)
                        sendToWebview(getResponse, project)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }

            "updateChatViewRagOptions" -> {
                // Sends the current chat configuration again without a requestId, as a push rather
                // than a reply.
                sendToWebview(ChatConfigReq(payload = ChatHandler.getChatConfig(ChatHandler.getConversation(project))), project)
            }

            "routed" -> {
                // Missing or unparsable routing data makes handle return null immediately.
                val routed = gson.fromJson(msg, Routed::class.java) ?: return null
                // Only "/chat" and "/issue_mr" trigger initialisation; other pages are ignored.
                when (routed.page) {
                    "/chat" -> {
                        chatInit(project)
                    }

                    "/issue_mr" -> {
                        logger.debug("initIssueMr begin")
                        IssueHandler.initIssueMr(project)
                        logger.debug("initIssueMr end")
                    }

                    else -> {}
                }
            }

            "insertToCursor" -> {
                // The text is inserted first; tracking afterwards uses the msgId of the source
                // chat message, and a failed lookup is only logged.
                val msg = gson.fromJson(msg, InsertToCursor::class.java)
                handleInsert(project, msg.text)

                try {
                    val conversation = ChatHandler.getConversation(project)
                    val modelName = conversation.model
                    val message = conversation.messages[msg.msgId]!!
                    val commandType = message.commandType!!
                    TrackService.codeBlockCommandUsage(
                        modelName,
                        commandType,
                        "insertToCursor"
                    )
                }catch (e: Throwable) {
                    logger.error(e.message)
                }
            }

            "chatRegenerate" -> {
                // Errors during regeneration are shown in the chat and printed, and do not stop
                // the tracking step below.
                val msg = gson.fromJson(msg, ChatRegenerate::class.java)
                try {
                    ChatHandler.handleChatRegenerate(
                        project,
                        msg.msgId,
                        msg.inPlace
                    )
                } catch (e: Throwable) {
                    e.message?.let {
                        ChatHandler.insertError(project, it)
                    }
                    e.printStackTrace()
                }
                //调用埋点
                try {
                    // The message is looked up again after regeneration. A missing msgId throws on
                    // !! and is logged, and a null commandType skips feedback tracking.
                    val conversation = ChatHandler.getConversation(project)
                    val message = conversation.messages[msg.msgId]!!
                    val commandType = message.commandType
                    commandType?.let {
                        TrackService.chatFeedback(
                            conversation.model,
                            commandType,
                            "chatRegenerate"
                        )
                    }
                }catch (e: Throwable) {
                    logger.error(e.message)
                }

            }

            "getIdeCommandById" -> {
                // The TypeToken keeps the generic argument, so Gson builds a GetIdeCommandRequest
                // payload rather than a generic map.
                val request =
                    gson.fromJson<PostIdeRequest<GetIdeCommandRequest>>(
                        msg,
                        object : TypeToken<PostIdeRequest<GetIdeCommandRequest>>() {}.type
                    )
                // The server call runs on the thread that invoked handle, and its result is sent
                // back unchanged as the response payload.
                val response = coderiderClient.getIdeCommandById(request.payload)
                val commandType = command + "Response"
                val getResponse = GetResponse(commandType, response, requestId)
                sendToWebview(getResponse, project)
            }

            "getIdeCommandList" -> {
                val request =
                    gson.fromJson<PostIdeRequest<GetCommandsRequest>>(
                        msg,
                        object : TypeToken<PostIdeRequest<GetCommandsRequest>>() {}.type
                    )
                val response = coderiderClient.getIdeCommandList(request.payload)
                val commandType = command + "Response"
                // Unlike the single-command reply, the list is wrapped under a "data" key.
                val getResponse = GetResponse(commandType, mapOf("data" to response), requestId)
                sendToWebview(getResponse, project)
            }

            "copy" -> {
                val msg = gson.fromJson(msg, Copy::class.java)
                val stringSelection = StringSelection(msg.text)
                // The clipboard is set before tracking, so a failed tracking lookup never blocks
                // the copy.
                CopyPasteManager.getInstance().setContents(stringSelection)
                try {
                    val conversation = ChatHandler.getConversation(project)
                    val message = conversation.messages[msg.msgId]!!

                    val commandType = message.commandType
                    // "message" copies count as chat feedback and "codeBlock" copies as code-block
                    // usage; any other type is copied without tracking.
                    if (msg.type == "message") {
                        TrackService.chatFeedback(
                            conversation.model,
                            commandType!!,
                            "copy"
                        )
                    } else if (msg.type == "codeBlock") {
                        TrackService.codeBlockCommandUsage(
                            conversation.model,
                            commandType!!,
                            "copy"
                        )
                    } else {}
                }catch (e: Throwable) {
                    logger.error(e.message)
                }

            }

            "diff" -> {
                // The diff opens first, and the code-block usage is then tracked with the "diff"
                // label through the shared helper.
                handleMessage<Diff>(
                    project,
                    msg,
                    "diff",
                    TrackService::codeBlockCommandUsage,
                ) { message, project ->
                    handleDiff(
                        project,
                        message.text
                    )
                }
            }

            "exportModelList" -> {
                // Writes the exported models as indented JSON to a file named coderider_model.json
                // through writeFile.
                val json = prettyGson.toJson(ModelsConfiguration.getInstance().exportModels())
                writeFile(project, "coderider_model.json", json)
            }

            "skipToFile" -> {
                // Parsing and the file lookup run in the scope from defaultLaunchInScope, and only
                // the editor work is posted to the UI thread.
                defaultLaunchInScope {
                    val skipFile = gson.fromJson(msg, SkipToFile::class.java)
                    skipFile?.let { file ->
                        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(File(file.path))
                        // refreshAndFindFileByIoFile has just refreshed the virtual file system,
                        // so a file written to disk since the last scan is found; a path that
                        // still isn't found does nothing.
                        virtualFile?.let { vf ->
                            invokeLater {
                                // Open the file in the editor
                                FileEditorManager.getInstance(project).openFile(vf, true)

                                // Skip to line number if provided
                                file.rangeStart?.let { lineNumber ->
                                    FileEditorManager.getInstance(project).selectedTextEditor?.let { editor ->
                                        // Convert the 1-based line number to an offset
                                        val document = editor.document
                                        // rangeStart is taken as a 1-based line. For example,
                                        // rangeStart 10 becomes line index 9, and the caret moves
                                        // to that line's first character.
                                        val lineStartOffset = document.getLineStartOffset(lineNumber - 1)

                                        // Move caret and scroll to position
                                        editor.caretModel.moveToOffset(lineStartOffset)
                                        // Relies on the file just opened with focus being the
                                        // selected text editor.
                                        editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            "getConfigCodeRiderHost" -> {
                // Any trailing slash is stripped before the host is sent, so "host/" is reported
                // as "host".
                val getResponse = GetResponse(
                    "getConfigCodeRiderHostResponse",
                    LastCoderiderServerHost(config.coderiderServerHost.removeSuffix("/")),
                    requestId
                )
                sendToWebview(getResponse, project)
            }

            "putIdeCommandUpdate" -> {
                val request =
                    gson.fromJson<PostIdeRequest<PutIdeCommandUpdateRequest>>(
                        msg,
                        object : TypeToken<PostIdeRequest<PutIdeCommandUpdateRequest>>() {}.type
                    )
                // Same request and reply pattern as getIdeCommandById, with the update payload
                // sent to the server.
                val response = coderiderClient.putIdeCommandUpdate(request.payload)
                val commandType = command + "Response"
                val getResponse = GetResponse(commandType, response, requestId)
                sendToWebview(getResponse, project)
            }
            "command" -> {
                // Dispatches on the command id. Most ids just forward an action message to this
                // browser; unknown ids are ignored.
                gson.fromJson(msg, Command::class.java)?.let { cmd ->
                    when (cmd.id) {
                        "coderider-kilo.mcpButtonClicked" -> {
                            sendToWebview(
                                mapOf("type" to "action", "action" to "mcpButtonClicked"),
                                browser
                            )
                        }
                        "coderider-kilo.marketplaceButtonClicked" -> {
                            sendToWebview(
                                mapOf("type" to "action", "action" to "marketplaceButtonClicked"),
                                browser
                            )
                        }
                        "coderider-kilo.checkMemoryEnabled" -> {
                            // memory not enabled yet
                            if (!CockpitConfiguration.getInstance().state.memoryOpen) {
                                // While memory is off, an information message offers an action
                                // that opens the plugin settings dialog. Once memory is on, the
                                // settings editor opens instead, aimed at the module named in the
                                // first argument.
                                val idea = project.service<IdeaService>()
                                idea.showInformationMessage(
                                    getMessage("memory.card.info.content"),
                                    createEditMemoryCardAction(project)
                                )
                            }
                            else {
                                // The first argument, if present, names the memory entry and is
                                // passed as the "editMemory" navigation target; with no arguments,
                                // navigation gets null.
                                val params  = cmd.args as? List<*>
                                val module = params?.get(0) as String?
                                SettingsEditorProvider.openSettingsWithNavigation(project,module?.let{mapOf("editMemory" to module)})
                            }
                        }
                        "coderider-kilo.historyButtonClicked" -> {
                            sendToWebview(
                                mapOf("type" to "action", "action" to "historyButtonClicked"),
                                browser
                            )
                        }
                        "coderider-kilo.chat.history.close" -> {
                            // Closing history goes to the composer webview and only when a task id
                            // exists; with no task id nothing is sent.
                            composerProvider.taskId?.let {
                                composerProvider.postMessageToWebview(
                                    mapOf("type" to "action", "action" to "closeChatHistory"),
                                    it
                                )
                            }
                        }
                        "coderider-kilo.chat.historyOpen" -> {
                            sendToWebview(
                                mapOf("type" to "action", "action" to "chatHistory"),
                                browser
                            )
                        }
                        "coderider-kilo.gl.showRichContent" -> {
                            // The raw message is parsed again as a JsonObject to reach args[0]
                            // directly. A missing args array throws on !!, and a first element
                            // that is not an object is ignored.
                            val jsonObject =
                                gson.fromJson(msg, JsonObject::class.java).get("args")
                                    ?.asJsonArray!![0]
                            jsonObject?.asJsonObject?.let { issueJson ->
                                val issueJsonString = issueJson.toString()
                                // Reusing the cached instance for identical issue JSON lets the
                                // editor manager match it to an already open tab instead of
                                // creating a new virtual file.
                                val file = openFiles.computeIfAbsent(issueJsonString) {
                                    MyVirtualFile(issueJson)
                                }
                                invokeLater {
                                    FileEditorManager.getInstance(project).openFile(file, true)
                                }
                            }
                        }
                        "coderider-kilo.chat.historyClose" -> {
                            sendToWebview(
                                mapOf("type" to "action", "action" to "closeChatHistory"),
                                browser
                            )
                        }
                        "coderider-kilo.view.changed" -> {
                            // Only the first argument map is read; the composer counts as active
                            // exactly when its currentView is "task".
                            @Suppress("UNCHECKED_CAST")
                            val args = cmd.args!! as List<Map<String, String>>
                            // Update active state based on current view
                            composerProvider.setActive(
                                args.first()["currentView"] == "task"
                            )
                        }
                        "coderider-kilo.model.config" -> {
                            // The optional first argument becomes the "tab" the settings editor
                            // opens on.
                            val params  = cmd.args as? List<*>
                            val module = params?.get(0) as String?
                            SettingsEditorProvider.openSettingsWithNavigation(project,module?.let{mapOf("tab" to module)})
                        }
                        "coderider-kilo.settingsButtonClicked" -> {
                            sendToWebview(
                                mapOf("type" to "action", "action" to "settingsButtonClicked"),
                                browser
                            )
                        }

                        "coderider-kilo.plusButtonClicked" -> {
                            sendToWebview(
                                mapOf(
                                    "type" to "action",
                                    "action" to "chatButtonClicked"
                                ),
                                browser
                            )
                        }
                        else -> {}
                    }
                }
            }

            "getRuleFileList" -> {
                // The payload string is the search query; an empty or blank query lists every
                // manual rule file.
                val payload = msgJsonObject.get("payload").asString
                val type = command + "Response"
                val response = getRuleFileList(payload)
                val getResponse = GetResponse(type, response, requestId)
                sendToWebview(getResponse, project)
            }

            "mounted" -> {

                // macOS is reported as "darwin"; other systems send the lowercased os.name, such
                // as "linux".
                val os = System.getProperty("os.name").lowercase()
                sendToWebview(
                    GlobalStatus(
                        payload = mutableMapOf("os" to if (SystemInfo.isMac) "darwin" else os)
                    ),
                    project
                )
                // Sends the OS first and then routes the webview to the chat page, which in turn
                // produces a "routed" message that runs chatInit.
                sendToWebview(Route("route", "/chat"), project)
                // 监听主题变化
                themeConnection?.disconnect()
                // The connection is tied to the project, so it is disposed with it. Disconnecting
                // the previous one above keeps repeated mounts from stacking theme listeners.
                val connection = ApplicationManager.getApplication().messageBus.connect(project)
                themeConnection = connection
                connection.subscribe(LafManagerListener.TOPIC, LafManagerListener { ss->
                    updateTheme(project)
                })
                // 初始化默认主题
                updateTheme(project)
            }

            "appendToFile" -> {
                // Appends the code block to a file first, then tracks usage by the source message;
                // a failed lookup is only logged.
                val msg = gson.fromJson(msg, AppendToFile::class.java)
                handleAppendToFile(project, msg.text)

                try {
                    val conversation = ChatHandler.getConversation(project)
                    val modelName = conversation.model
                    val message = conversation.messages[msg.msgId]!!
                    val commandType = message.commandType!!
                    TrackService.codeBlockCommandUsage(
                        modelName,
                        commandType,
                        "appendToFile"
                    )
                } catch (e: Throwable) {
                    logger.error(e.message)
                }
            }

            "deleteIdeCommand" -> {
                val request =
                    gson.fromJson<PostIdeRequest<DeleteIdeCommandRequest>>(
                        msg,
                        object : TypeToken<PostIdeRequest<DeleteIdeCommandRequest>>() {}.type
                    )
                // The server call has no useful result, so the reply carries Unit as its payload.
                coderiderClient.deleteIdeCommand(request.payload)
                val commandType = command + "Response"
                val getResponse = GetResponse(commandType, Unit, requestId)
                sendToWebview(getResponse, project)
            }

            "chatChangeModel" -> {
                // Only the model key from the message is passed on.
                ChatHandler.handleChatChangeModel(
                    project,
                    gson.fromJson(msg, ChatChangeModel::class.java).key
                )
            }

            "chatAbort" -> {
                // Cancels the chat requests still running for this project.
                ChatHandler.cancelInflightRequests(project)
            }

            "getPublicConfig" -> {
                // Switches the server to the instance URL the webview supplied and replies with
                // that server's public configuration.
                webLaunchInScope {
                    val req: CommandRequest<GetPublicConfig> =
                        Gson().fromJson(
                            msg,
                            object :
                                TypeToken<CommandRequest<GetPublicConfig>>() {}.type
                        )
                    // The host is saved before the query runs, so it stays changed even when the
                    // query fails.
                    config.coderiderServerHost = req.payload.instanceUrl
                    // Replaces the global client, so every later server call in this class goes to
                    // the new instance.
                    coderiderClient = CoderiderClient(req.payload.instanceUrl.removeSuffix("/"))

                    sendToWebview(try {
                        val publicConfig = coderiderClient.queryPublicConfig()
                        // A null public config produces a null payload; otherwise the security
                        // statement is also saved into config.
                        val payload = publicConfig?.let{
                            config.securityStatement = it.securityStatement
                            PublicConfig(
                                it.gitlabInstanceHost,
                                "",
                                it.securityStatement
                            )
                        }
                        // The requestId comes from the parsed request rather than the requestId
                        // argument of handle.
                        GetResponse("${command}Response", payload, requestId =  req.requestId)
                    } catch (e: Throwable) {
                        // On failure, the stored gitlab host and security statement are sent back
                        // instead, and no requestId is passed.
                        GetResponse(
                            "${command}Response", PublicConfig(
                                config.gitlabHost,
                                "",
                                config.securityStatement,
                            )
                        )
                    }, project)
                }
            }

            "getActiveFile" -> {
                // Read on the UI thread. A null result, which means the file is too large, sends
                // no reply at all.
                invokeLater {
                    val file = handleGetActiveFile(project)
                    file?.let {
                        val type = command + "Response"
                        val getResponse = GetResponse(type, it, requestId)
                        sendToWebview(getResponse, project)
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Builds the single action offered in the memory information message; it opens the plugin's
     * configurable by its id.
     */
    private fun createEditMemoryCardAction(project: Project) = listOf(object :
        AnAction(getMessage("memory.card.info.action")) {
        override fun actionPerformed(e: AnActionEvent) {
            ShowSettingsUtilImpl.showSettingsDialog(
                project,
                "cn.lordario.kilo.jetbrains.config.CockpitPluginConfigurable",
                null,
            )
        }
    })

    fun applyModelChanges(project: Project) {
    }

    /**
     * Does nothing without a selected editor. Inside one undoable write command it replaces the
     * current selection, or inserts at the caret when nothing is selected, and then puts the caret
     * after the new text.
     */
    fun handleInsert(project: Project, text: String) {
        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return

        WriteCommandAction.runWriteCommandAction(project) {
            val caretModel = editor.caretModel
            val selectionModel = caretModel.primaryCaret
            // With no selection, start and end both equal the caret offset. For example, a
            // selection from 10 to 15 replaced by "abc" removes 5 characters and leaves the caret
            // at 13.
            val start = selectionModel.selectionStart
            val end = selectionModel.selectionEnd

            // Check if there is a selection
            if (start != end) {
                // Replace selection with text
                replaceString(
                    editor.document,
                    start,
                    end,
                    text
                )
            } else {
                // Insert text at caret position
                insertString(editor.document, selectionModel.offset, text)
            }

            // Move caret to end of inserted text
            selectionModel.moveToOffset(start + text.length)

            // Remove selection if any
            selectionModel.removeSelection()
        }
    }

    /**
     * Compares the live document of the selected editor with the given text in the IDE diff
     * window.
     */
    fun handleDiff(project: Project, text: String) {
        try {
            ApplicationManager.getApplication().invokeLater {
                // The editor is read on the UI thread inside invokeLater; without a selected
                // editor no diff is shown.
                val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return@invokeLater
                val file = FileDocumentManager.getInstance().getFile(editor.document)
                val language = file?.fileType

                // Create the diff request
                val leftContent = DiffContentFactory.getInstance().create(project, editor.document)
                // The right side gets the file's type, so both panes are highlighted the same way;
                // a document with no file yields a null type.
                val rightContent = DiffContentFactory.getInstance().create(project, text, language)

                val diffRequest = SimpleDiffRequest(
                    "Diff",
                    leftContent,
                    rightContent,
                    "Original",
                    "Modified"
                )

                // Show the diff window
                DiffManager.getInstance().showDiff(project, diffRequest)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns a map with a null fileContent when there is no editor or file, null when the text
     * reaches MAX_FILE_SIZE, and otherwise the contents, absolute and relative paths, and the file
     * type name.
     */
    private  fun handleGetActiveFile(project: Project): Map<String, Any?>? {
        val activeEditor = FileEditorManager.getInstance(project).selectedTextEditor ?: return mapOf("fileContent" to null)
        val activeDocument = activeEditor.document ?: return mapOf("fileContent" to null)
        val activeVirtualFile = FileDocumentManager.getInstance().getFile(activeDocument) ?: return mapOf("fileContent" to null)
        val fileContent = activeDocument.text
        // For example, a 1,048,576-character document returns null, and getActiveFile then sends
        // nothing.
        if (fileContent.length >= MAX_FILE_SIZE) {
            return  null
        }
        // The relative path strips basePath plus "/". For example, basePath /w/app and file
        // /w/app/src/A.kt give "src/A.kt"; without a basePath it is an empty string.
        return  mapOf("fileContent" to  mapOf(
            "contents" to fileContent,
            "path" to activeVirtualFile.path,
            "relativePath" to (project.basePath?.let {basePath->
                 activeVirtualFile.path.removePrefix(basePath + "/")
            } ?: ""),
            "language" to activeVirtualFile.fileType.name
        ))
    }

    /**
     * Sends the chat state after "/chat" is routed, in this order: chat config, model list, auth
     * status, the conversation, then model config.
     */
    private fun chatInit(project: Project) {
        val conversation = ChatHandler.getConversation(project)
        // Calls syncModelConfig on a client built with the default constructor, not on the shared
        // coderiderClient.
        val base = CoderiderClient()
        base.syncModelConfig()

        sendToWebview(ChatConfigReq(payload = ChatHandler.getChatConfig(conversation)), project)

        sendToWebview(ModelsListMessage(models = modelConfig.models), project)
        // Login is always reported as true. The userId must already be stored, because a null
        // userId throws on !!, while a null userName is sent as an empty string.
        val coderiderServerHost = config.coderiderServerHost
        val gitlabHost = config.gitlabHost
        sendToWebview(
            CoderiderAuth(authStatus = AuthStatus(
                isLogin = true,
                coderiderServerHost = coderiderServerHost,
                gitlabHost = gitlabHost,
                userId = config.userId!!,
                userName = config.userName?:""
            )),
            project
        )
        sendToWebview(ConversationReq(payload = conversation), project)

        applyModelChanges(project)
        sendToWebview(getModelConfigReq(), project)
    }

    /**
     * Sends only the chat and model configuration, without the model list, auth status and
     * conversation that chatInit also sends.
     */
    private fun chatInitModels(conversation: Conversation) {
        sendToWebview(ChatConfigReq(payload = ChatHandler.getChatConfig(conversation)), project)
        sendToWebview(getModelConfigReq(), project)
    }

    /**
     * The rules directory is <basePath>/.coderider/rules. It is created on first use, and a
     * project without a basePath throws IllegalStateException.
     */
    private fun rulesRoot(): Path {
        val root = Path.of(
            project.basePath ?: throw IllegalStateException("No project"),
            ".coderider",
            "rules"
        )
        if (!Files.exists(root)) Files.createDirectories(root)
        return root
    }


    /**
     * Lists the files under the rules directory, at any depth, whose names end in _manual.md and
     * contain the query. Each entry gives an absolute and a project-relative path with forward
     * slashes, sorted by relative path.
     */
    fun getRuleFileList(query: String?): Map<String, Any> {

        // Regex metacharacters in the query, such as +, ( and |, get a backslash so they match
        // literally; dots are escaped by the glob conversion below.
        val pattern = if (!query.isNullOrBlank()) "**/*${query.replace(Regex("[\\\\\\[\\]{}()+?^$|]"), "\\\\$0")}*_manual.md" else "**/*_manual.md"

        val list = mutableListOf<Map<String,String>>()
        val rootPath = rulesRoot()

        // Convert glob pattern to regex
        val regexPattern = pattern
            .replace(".", "\\.")   // Escape dots
            .replace("**/", "(.*/)?")  // Convert **/ to match any directory or no directory
            .replace("*", ".*")    // Convert remaining * to match anything

        val pathMatcher = Regex("^$regexPattern$")

        // Relative paths are computed against the project root, for example
        // ".coderider/rules/team/x_manual.md".
        val projectRootPath = Path.of(project.basePath ?: "")

        // The walk is recursive, and use closes the directory stream even when a step throws.
        Files.walk(rootPath).use { stream ->
            stream
                .filter { Files.isRegularFile(it) }
                .filter {
                    // Only the file name is tested, not the directory, and the match is
                    // case-sensitive, so "Java" does not find "java_manual.md".
                    pathMatcher.matches(it.fileName.toString())
                }
                .forEach { file ->
                    val relativePath  = projectRootPath.relativize(file).toString()
                    // Backslashes become forward slashes, so the paths look the same on Windows
                    // and elsewhere.
                    list.add(mapOf(
                        "rulePath" to file.toString().replace("\\","/"),
                        "ruleRelativePath" to relativePath.replace("\\","/")
                    ))
                }
        }
        val cmp = getNaturalCmp()


        // Sorted by the comparator from getNaturalCmp, applied to the lowercased relative path so
        // that letter case does not affect the order.
        list.sortWith(compareBy(cmp) {
            it["ruleRelativePath"]?.lowercase() ?: ""
        })


        // The list is wrapped under "ruleList" and becomes the payload of the
        // getRuleFileListResponse message.
        return mapOf("ruleList" to list)
    }
}
