/*
 * ChatHandler keeps one in-memory conversation tree per open project: messages are keyed by id,
 * linked through parentId and the parent's children list, and currentNode marks the message the
 * next question follows. A submit inserts the human message, then either hands code commands
 * (edit, smell, docstring, document, tests) to the UI thread, where each mentioned file gets an
 * EditStreamHandler that streams changes into an editor, or inserts a streaming reply and calls
 * getRagAndCall. getRagAndCall rebuilds the history from the current node, may fetch retrieval
 * results, and starts a streaming call on a ChatClient picked by the model key prefix. Its
 * callbacks rewrite the reply, push changed messages through sendToWebview and store the
 * conversation, while projectCancellers holds the canceller that cancelInflightRequests uses.
 */
package cn.lordario.kilo.jetbrains.chat

import cn.lordario.kilo.jetbrains.client.RetrieveRagRequest
import cn.lordario.kilo.jetbrains.client.RetrieveRagResponse
import cn.lordario.kilo.jetbrains.client.coderiderClient
import cn.lordario.kilo.jetbrains.common.ChatConfig
import cn.lordario.kilo.jetbrains.common.ChatMessage
import cn.lordario.kilo.jetbrains.common.ChatModel
import cn.lordario.kilo.jetbrains.common.ChatPayload
import cn.lordario.kilo.jetbrains.common.Conversation
import cn.lordario.kilo.jetbrains.common.ConversationReq
import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.common.FileMention
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.MessageExtra
import cn.lordario.kilo.jetbrains.common.MessageTip
import cn.lordario.kilo.jetbrains.common.Range
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.common.Speaker
import cn.lordario.kilo.jetbrains.common.Status
import cn.lordario.kilo.jetbrains.common.getInlinePrompt
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.common.getPrompt
import cn.lordario.kilo.jetbrains.common.speakerToRole
import cn.lordario.kilo.jetbrains.composer.prompts.existProjectMemory
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ConversationStorage
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.config.UserMemoryStorage
import cn.lordario.kilo.jetbrains.constants.logger
import cn.lordario.kilo.jetbrains.edit.EditInlineStreamService
import cn.lordario.kilo.jetbrains.edit.EditStreamHandler
import cn.lordario.kilo.jetbrains.edit.LensesService
import cn.lordario.kilo.jetbrains.edit.action.generateTestDiffFile
import cn.lordario.kilo.jetbrains.edit.createNewFileEditor
import cn.lordario.kilo.jetbrains.edit.createTemporaryVirtualFileAndOpen
import cn.lordario.kilo.jetbrains.edit.createTestFileNameSafe
import cn.lordario.kilo.jetbrains.edit.fileExists
import cn.lordario.kilo.jetbrains.edit.openFileInEditor
import cn.lordario.kilo.jetbrains.factories.updateCodeRiderStatus
import cn.lordario.kilo.jetbrains.llmClient.ChatClient
import cn.lordario.kilo.jetbrains.llmClient.OllamaClient
import cn.lordario.kilo.jetbrains.llmClient.OpenAiClient
import cn.lordario.kilo.jetbrains.prompt.extractManualRulesFromPrompt
import cn.lordario.kilo.jetbrains.prompt.forgeChatPrompt
import cn.lordario.kilo.jetbrains.services.CodeRiderStatus
import cn.lordario.kilo.jetbrains.services.CockpitChatPluginService
import cn.lordario.kilo.jetbrains.services.GenerationCallbacks
import cn.lordario.kilo.jetbrains.services.TrackService
import cn.lordario.kilo.jetbrains.services.context.getLanguageFromPath
import cn.lordario.kilo.jetbrains.utils.ChatParameters
import cn.lordario.kilo.jetbrains.utils.sendToWebview

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.util.io.Ksuid
import com.jgoodies.common.base.Strings
import okhttp3.internal.http2.StreamResetException

import java.util.UUID

/**
 * All state lives in the maps below, keyed by Project, so each open project has its own
 * conversation and its own latest canceller while sharing the client instances.
 */
object ChatHandler {
    /**
     * The conversation currently shown for each project; init replaces it and getConversation
     * creates it on first access, so every method reads the same object through getConversation.
     */
    private val conversations: MutableMap<Project, Conversation> = mutableMapOf()
    /**
     * Each project holds the canceller of its latest chat request. A new request of the project
     * replaces it, and completion, error or cancel of that same request clears it.
     */
    private val projectCancellers: MutableMap<Project, () -> Unit> = mutableMapOf()
    /**
     * Keyed by the part of a model key before the first "/"; only the "ollama" prefix gets an
     * OllamaClient, and these instances are created once and shared by every project and request.
     */
    private val llmClients: Map<String, ChatClient> = mapOf(
        "ollama" to OllamaClient(),
        "lmstudio" to OpenAiClient(),
        "deepseek" to OpenAiClient(),
        "maas" to OpenAiClient(),
        "server" to OpenAiClient()
    )

    /**
     * Replaces the project's conversation with an empty one whose currentNode is null, so the next
     * insertMessage creates a fresh system root; the previous object is only dropped from the map
     * here.
     */
    fun init(project: Project) {
        conversations[project] = Conversation(
            conversationId = Ksuid.generate(),
            updatedAt = System.currentTimeMillis(),
            model = ModelsConfiguration.getInstance().currentChatModelId, // default model
            title = getChatTitle(), // new conversation
            messages = mutableMapOf(),
            currentNode = null,
        )
    }

    /**
     * A title is fixed once it differs from the "new conversation" text. Example: lastTitle is
     * that text and lastDisplayText is "Explain sort" gives "Explain sort"; a later call with
     * lastTitle "Explain sort" keeps it whatever the new text is. A null or blank display text, or
     * no arguments, gives the "new conversation" text.
     */
    private fun getChatTitle(lastDisplayText: String? = null, lastTitle: String? = null): String {
        return if (lastTitle == null || lastTitle == getMessage("new.conversation")) {
            if (lastDisplayText != null && !Strings.isBlank(lastDisplayText)) {
                lastDisplayText
            } else {
                getMessage("new.conversation")
            }
        } else {
            lastTitle
        }
    }

    /**
     * Creates the conversation lazily with the same defaults as init, and on every call overwrites
     * its model with currentChatModelId, so any caller that fetches the conversation also picks up
     * the configured model.
     */
    fun getConversation(project: Project): Conversation {
        val conv = conversations.getOrPut(project) {
            Conversation(
                conversationId = Ksuid.generate(),
                updatedAt = System.currentTimeMillis(),
                model = ModelsConfiguration.getInstance().currentChatModelId,
                title = getChatTitle(),
                messages = mutableMapOf(),
                currentNode = null,
            )
        }
        // 动态设置当前对话中使用模型
        conv.model = ModelsConfiguration.getInstance().currentChatModelId

        return conv
    }

    /**
     * Returns without effect when chat is disabled. The human message takes the commandType
     * parameter, while the reply and the branch choice below use payload.commandType, so the two
     * may differ.
     */
    fun handleChatSubmit(project: Project, payload: ChatPayload, commandType: String? = "chat") {
        val cfg = CockpitConfiguration.getInstance().state
        if (!cfg.chatEnabled) return

        var conv = getConversation(project)
        // prepare human message
        var currNode = conv.currentNode ?: ""
        // A non-blank payload.parentId attaches the question to that earlier message and starts a
        // branch; otherwise it follows the current node, or "" in an empty conversation, where
        // insertMessage then gives it the new root as parent.
        val parentId = payload.parentId?.let { if (it.isNotBlank()) it else null } ?: currNode
        var kbIds = payload.kbProjectId
        val humanMsg = ChatMessage(
            msgId = Ksuid.generate(),
            updatedAt = System.currentTimeMillis(),
            speaker = Speaker.human,
            status = Status.finished,
            text = payload.text,
            displayText = payload.displayText,
            parentId = parentId,
            commandType = commandType,
            editorMessageState = payload.editorMessageState,
            kbIds = kbIds,
        )
        // insertMessage links the question under its parent, makes it the current node, may set
        // the title from its display text and sends it with its parent to the page.
        insertMessage(project, humanMsg)

        // re-fetching the conversation object
        conv = getConversation(project)
        // The history walk in getRagAndCall starts from the question, so the empty reply created
        // next is never part of its own prompt.
        currNode = humanMsg.msgId ?: ""

        // prepare bot auto-reply message
        val botMsg = ChatMessage(
            msgId = Ksuid.generate(),
            parentId = humanMsg.msgId,
            updatedAt = System.currentTimeMillis(),
            speaker = Speaker.assistant,
            commandType = payload.commandType,
            status = Status.streaming, // start as streaming
            text = ""
        )

        // The five code commands hand the reply to a handler through invokeLater and return, so
        // the reply is inserted by that handler on the UI thread and no chat model call is made
        // here. Any other value, including null and "chat", falls through to the normal chat flow.
        when (payload.commandType) {
            "edit-code" -> {
                // edit-code runs only when the payload has text; that text is both the prompt and
                // the source of manual rules.
                payload.text?.let {
                    invokeLater {
                        handleEditCode(botMsg, payload.messageExtra, project, it, payload.text)
                    }
                }
                return
            }

            "smell-code" -> {
                // Runs on the UI thread because the handler opens editors and writes documents.
                invokeLater {
                    handleSmellCode(botMsg, payload.messageExtra, project, payload.text)
                }
                return
            }

            "docstring" -> {
                // docstring and document-code share one handler; the flag selects the template and
                // the shown message.
                invokeLater {
                    handleDocumentCode(botMsg, payload.messageExtra, project, payload.text, true)
                }
                return
            }

            "document-code" -> {
                // Same handler as docstring with the flag false, so the file path is added to the
                // template arguments.
                invokeLater {
                    handleDocumentCode(botMsg, payload.messageExtra, project, payload.text, false)
                }
                return
            }

            "generate-test" -> {
                // Test generation opens or creates a separate test file per mention instead of
                // editing the mentioned file.
                invokeLater {
                    handleGenerateTests(botMsg, payload.messageExtra, project, payload.text)
                }
                return
            }
        }
        // The reply becomes a child of the question and the current node while still streaming;
        // the callbacks in getRagAndCall finish, abort or replace it.
        insertMessage(project, botMsg)
        // The question's id is passed, not the reply's, so the history ends at the question.
        getRagAndCall(project, payload.text, conv, botMsg, currNode, kbIds)
    }

    /**
     * Mentions are sorted by codePath descending, reduced to the first mention of each path, then
     * capped at five. Example: a.kt:1-3, b.kt, a.kt:5-9 sort to b.kt, a.kt:1-3, a.kt:5-9 (the sort
     * is stable) and become b.kt and a.kt:1-3, so the second range of a.kt is dropped. Mentions
     * with a null codePath sort last and keep one entry.
     */
    private fun executeFileMention(
        fileMentions: List<FileMention>,
        callback: (FileMention) -> Unit
    ) {
        fileMentions
            .sortedByDescending { mention -> mention.data.codePath }
            .distinctBy { mention -> mention.data.codePath }
            .take(5)
            .forEach { mention ->
                // 统一处理mention的逻辑
                callback(mention)

            }

    }

    /**
     * The reply only announces that suggestions are being generated; it is marked finished and
     * inserted at once, and the real result streams into each mentioned file's editor. Every
     * reported file reference is appended to fileRefInfoList, so the reply lists all files seen so
     * far across mentions.
     */
    private fun handleEditCode(
        botMsg: ChatMessage,
        messageExtra: MessageExtra? = null,
        project: Project,
        prompt: String,
        text: String?,
    ) {
        val editCodeMsg = getMessage("code.improvement.suggestions.generating")
        botMsg.displayText = editCodeMsg
        // Finished, not streaming, so cancelInflightRequests leaves this notice alone.
        botMsg.status = Status.finished
        insertMessage(project, botMsg)
        var fileRefInfoList = ArrayList<Any>()
        val conv = getConversation(project)
        executeFileMention(messageExtra?.fileMentions ?: emptyList()) { mention ->
            val codePath = mention.data.codePath
            if (codePath == null)
                return@executeFileMention
            // A mention whose file cannot be opened is skipped; the result is used both for its
            // document and as the Editor.
            val virtualFile = openFileInEditor(project, codePath)
            virtualFile?.let {
                // Zero-based first and last lines of the mentioned range, or the whole document
                // when the label has no range.
                val (startLineNumber, targetLine) = getStartLineAndEndLine(mention, it.document)
                val editor = it
                // Source and target are the same editor, and targetStartLine equals the range
                // start, so a range that starts at the first line (or no range) puts the lens at
                // offset 0.
                val diffStreamHandler = generateDiffStreamHandler(
                    editor as Editor,
                    project,
                    editor,
                    startLineNumber,
                    startLineNumber, targetLine
                )

                // The edit is started inside a write action; this handler already runs on the UI
                // thread through invokeLater.
                ApplicationManager.getApplication().runWriteAction {
                    diffStreamHandler.streamDiffLinesToEditorWithFileRef(
                        prompt,
                        true, manulMemory = extractManualRulesFromPrompt(text ?: "")
                    ) { fileReferences ->
                        fileRefInfoList.addAll(fileReferences)
                        // formatFileRefInfo drops repeated references, so a file reported by
                        // several mentions is listed once.
                        val fileRef = formatFileRefInfo(fileRefInfoList)
                        botMsg.displayText = "$fileRef\n$editCodeMsg"
                        botMsg.text = botMsg.displayText
                        botMsg.status = Status.finished
                        // Stored on each reference update but not made the current node, because
                        // it was already made current when inserted.
                        updateMessage(conv, true, project, botMsg)
                    }
                }
            }
        }
        val childMsg = conv.messages[botMsg.parentId]
        val userPrompt = childMsg?.text ?: botMsg.displayText
    }

    /**
     * For each mention createTestFileNameSafe derives a test file name and continues in its
     * callback. A missing test file is created and opened; an existing one is opened as a
     * temporary file whose handler calls generateTestDiffFile with the real path when streaming
     * ends. The rule and reference handling match handleEditCode.
     */
    private fun handleGenerateTests(
        botMsg: ChatMessage,
        messageExtra: MessageExtra? = null,
        project: Project,
        text: String?
    ) {
        val generateTestMsg = getMessage("code.unit.tests.generating")
        botMsg.displayText = generateTestMsg
        botMsg.status = Status.finished
        insertMessage(project, botMsg)
        val fileRefInfoList = ArrayList<Any>()
        var conv = getConversation(project)
        executeFileMention(messageExtra?.fileMentions ?: emptyList()) { mention ->
            val codePath = mention.data.codePath ?: return@executeFileMention
            val virtualFile = openFileInEditor(project, codePath)
            virtualFile?.let { file ->
                createTestFileNameSafe(
                    project,
                    file.virtualFile,
                    codePath
                ) { newTestFileName ->
                    val isExist = fileExists(newTestFileName)
                    // Chosen by whether the derived test file already exists on disk.
                    var editor: Editor?
                    if (!isExist) {
                        editor = createNewFileEditor(project, newTestFileName)
                    } else {
                        editor = createTemporaryVirtualFileAndOpen(project, newTestFileName)
                    }
                    // Without an editor for the test file the mention is skipped.
                    if (editor == null) {
                        return@createTestFileNameSafe
                    }
                    // The range comes from the source file, because the prompt and offsets
                    // describe the mentioned code, not the test file.
                    var (startLineNumber, targetLine) = getStartLineAndEndLine(mention, file.document)
                    // targetStartLine 0 puts the lens at the top of the test file, and the source
                    // editor still supplies the offsets and original text.
                    val diffStreamHandler = if (!isExist) {
                        generateDiffStreamHandler(
                            file as Editor, project, editor, 0,
                            startLineNumber, targetLine
                        )
                    } else
                        generateVirtualFileWithDiffStreamHandler(
                            file, project, editor, 0, startLineNumber,
                            targetLine, newTestFileName
                        )
                    val languageName = getLanguageFromPath(file.virtualFile.path)
                    // Template arguments are the source path, its language and the mentioned code;
                    // manual rules travel separately as manulMemory.
                    val prompt = String.format(
                        getInlinePrompt("prompt.generate.test"),
                        file.virtualFile.path,
                        languageName,
                        mention.data.codeContent
                    )
                    // Started in a write action, as the stream handler writes into the test file's
                    // document.
                    ApplicationManager.getApplication().runWriteAction {
                        diffStreamHandler.streamDiffLinesToEditorWithFileRef(
                            prompt,
                            false, manulMemory = extractManualRulesFromPrompt(text ?: "")
                        ) { fileReferences ->
                            fileRefInfoList.addAll(fileReferences)
                            val fileRef = formatFileRefInfo(fileRefInfoList)
                            botMsg.displayText = "$fileRef\n$generateTestMsg"
                            botMsg.text = botMsg.displayText
                            botMsg.status = Status.finished
                            updateMessage(conv, true, project, botMsg)
                        }
                    }
                }
            }
        }
        val childMsg = conv.messages[botMsg.parentId]
        val userPrompt = childMsg?.text ?: botMsg.displayText

    }

    /**
     * Same flow as handleEditCode, but the prompt comes from the smell-code template, and the
     * manual rules go into the prompt as its fourth argument, "" when none are found, rather than
     * as manulMemory.
     */
    private fun handleSmellCode(
        botMsg: ChatMessage,
        messageExtra: MessageExtra? = null,
        project: Project,
        text: String?
    ) {
        val msg = getMessage("code.optimization.suggestions.generating")
        botMsg.displayText = msg
        botMsg.status = Status.finished
        insertMessage(project, botMsg)
        val fileRefInfoList = ArrayList<Any>()
        var conv = getConversation(project)
        executeFileMention(messageExtra?.fileMentions ?: emptyList()) { mention ->
            val codePath = mention.data.codePath ?: return@executeFileMention
            val virtualFile = openFileInEditor(project, codePath)
            virtualFile?.let {
                val (startLineNumber, targetLine) = getStartLineAndEndLine(mention, it.document)
                val editor = it
                val diffStreamHandler = generateDiffStreamHandler(
                    editor as Editor,
                    project,
                    editor,
                    startLineNumber,
                    startLineNumber, targetLine
                )
                // Language is derived from the file path and fills the template's second argument.
                val languageName = getLanguageFromPath(editor.virtualFile.path)

                ApplicationManager.getApplication().runWriteAction {
                    diffStreamHandler.streamDiffLinesToEditorWithFileRef(
                        String.format(
                            getInlinePrompt("prompt.smell.code"),
                            editor.virtualFile.path,
                            languageName,
                            mention.data.codeContent,
                            extractManualRulesFromPrompt(text ?: "") ?: ""
                        ),
                        true
                    ) { fileReferences ->
                        fileRefInfoList.addAll(fileReferences)
                        val fileRef = formatFileRefInfo(fileRefInfoList)
                        botMsg.displayText = "$fileRef\n$msg"
                        botMsg.text = botMsg.displayText
                        botMsg.status = Status.finished
                        updateMessage(conv, true, project, botMsg)
                    }
                }
            }
        }
        val childMsg = conv.messages[botMsg.parentId]
        val userPrompt = childMsg?.text ?: botMsg.displayText
    }

    /**
     * The flag picks both the shown message and the template. Docstrings get (language, code) as
     * template arguments; document-code gets (path, language, code). Example: for a Kotlin file
     * with isDocstring false, the spread adds the path first, so the template receives three
     * values.
     */
    private fun handleDocumentCode(
        botMsg: ChatMessage,
        messageExtra: MessageExtra? = null,
        project: Project,
        text: String?,
        isDocstring: Boolean = false
    ) {
        val msg =
            if (isDocstring) getMessage("code.docstrings.generating") else getMessage("code.comments.generating")
        botMsg.displayText = msg
        botMsg.status = Status.finished
        insertMessage(project, botMsg)
        val fileRefInfoList = ArrayList<Any>()
        var conv = getConversation(project)
        executeFileMention(messageExtra?.fileMentions ?: emptyList()) { mention ->
            val codePath = mention.data.codePath ?: return@executeFileMention
            val virtualFile = openFileInEditor(project, codePath)
            virtualFile?.let {
                val (startLineNumber, targetLine) = getStartLineAndEndLine(mention, it.document)
                val editor = it
                val diffStreamHandler = generateDiffStreamHandler(
                    editor as Editor,
                    project,
                    editor,
                    startLineNumber,
                    startLineNumber, targetLine
                )
                val languageName = getLanguageFromPath(editor.virtualFile.path)
                ApplicationManager.getApplication().runWriteAction {
                    // The third positional true/false pair and manulMemory are passed as given,
                    // and references update the reply as in the other handlers.
                    diffStreamHandler.streamDiffLinesToEditorWithFileRef(
                        String.format(
                            getPrompt(
                                if (isDocstring) "prompt.generate.docstrings" else "prompt.document.code"
                            ),
                            *(if (isDocstring) emptyArray<Any?>() else arrayOf<Any?>(editor.virtualFile.path)),
                            languageName,
                            mention.data.codeContent
                        ),
                        true, false, manulMemory = extractManualRulesFromPrompt(text ?: "")
                    ) { fileReferences ->
                        fileRefInfoList.addAll(fileReferences)
                        val fileRef = formatFileRefInfo(fileRefInfoList)
                        botMsg.displayText = "$fileRef\n$msg"
                        botMsg.text = botMsg.displayText
                        botMsg.status = Status.finished
                        updateMessage(conv, true, project, botMsg)
                    }
                }
            }
        }
        val childMsg = conv.messages[botMsg.parentId]
        val userPrompt = childMsg?.text ?: botMsg.displayText
    }

    /**
     * Reads an optional "name:first-last" range from the label and turns it into zero-based lines.
     * Example: "file.kt:3-5" gives (2, 4); "file.kt:1-1" gives (0, 0). Without a colon the whole
     * document is used, (0, lineCount - 1), and an empty document gives (0, 0). Only the text
     * after the first colon is read, and it must be two integers joined by "-", else toInt or the
     * index throws.
     */
    private fun getStartLineAndEndLine(
        mention: FileMention,
        document: Document
    ): Pair<Int, Int> {
        // 添加lineNumbers列表的逻辑
        val label = mention.data.label
        val startLine: Int
        val targetLine: Int
        if (label != null && label.contains(":")) {
            // file.kt:3-5
            val lineNumbers = label.split(":")[1]
            val lineNumbersArray = lineNumbers.split("-")
            startLine = Math.max(lineNumbersArray[0].toInt() - 1, 0)
            targetLine = Math.max(lineNumbersArray[1].toInt() - 1, 0)
        } else {
            startLine = 0
            targetLine = Math.max(
                document.lineCount - 1,
                0
            )
        }
        return Pair(startLine, targetLine)
    }

    /**
     * Builds a handler for an existing test file: offsets and original text come from the source
     * editor, while lenses and streamed text go to newEditor. Its completion callback runs
     * generateTestDiffFile with the real path and prints any Exception instead of rethrowing it.
     * Unlike generateDiffStreamHandler, this handler is not registered with
     * EditInlineStreamService.
     */
    private fun generateVirtualFileWithDiffStreamHandler(
        editor: Editor,
        project: Project,
        newEditor: Editor,
        targetStartLine: Int? = null,
        startLine: Int,
        endLine: Int,
        oldFilePath: String
    ): EditStreamHandler {
        val taskId = UUID.randomUUID().toString()
        val lensesService = LensesService.getInstance(project)
        // startLine and endLine must be valid lines of the source document, since the offsets are
        // read from it.
        val expandedStartOffset = editor.document.getLineStartOffset(startLine)
        val expandedEndOffset = editor.document.getLineEndOffset(endLine)
        val editorToUse = newEditor
        return EditStreamHandler(
            {
                // Clears the target editor's lenses.
                lensesService.clearLenses(editorToUse)
            },
            {
                // Places the start lens over the edited range. With targetStartLine 0 the range
                // collapses to 0..0, so the lens sits at the top of the target; e.g. 120..480
                // becomes 0..0.
                val range = Range(expandedStartOffset, expandedEndOffset)
                if (targetStartLine != null && targetStartLine == 0) {
                    range.start = 0
                    range.end = 0
                }
                // A document without a backing file gets no lens.
                FileDocumentManager.getInstance().getFile(editorToUse.document)?.let {
                    val path = it.url
                    lensesService.updateLenses(
                        editorToUse,
                        path,
                        it,
                        lensesService.generateInlineEditStartLense(range, taskId)
                    )
                }
            },
            project,
            editorToUse,
            startLine,
            endLine,
            {},
            {
                // A failure while building the diff is printed and swallowed, so it does not
                // propagate into the stream handler.
                try {
                    generateTestDiffFile(newEditor, project, oldFilePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            editor.virtualFile.path,
            editor.document.text,
            expandedStartOffset,
            expandedEndOffset,
            editor,
            targetStartLine = targetStartLine, oldFilePath = oldFilePath
        )
    }

    /**
     * newEditor defaults to the source editor, so in-place edits use one editor while test
     * generation writes to another. Offsets and original text always come from the source editor.
     * The second callback places a start lens and the fourth an end lens, both with the same range
     * rule, and the handler is registered under the target editor before it is returned.
     */
    private fun generateDiffStreamHandler(
        editor: Editor,
        project: Project,
        newEditor: Editor? = null,
        targetStartLine: Int? = null,
        startLine: Int,
        endLine: Int
    ): EditStreamHandler {
        val taskId = UUID.randomUUID().toString()
        val lensesService = LensesService.getInstance(project)
        val expandedStartOffset = editor.document.getLineStartOffset(startLine)
        val expandedEndOffset = editor.document.getLineEndOffset(endLine)
        val editorToUse = newEditor ?: editor
        val diffStreamHandler = EditStreamHandler(
            {
                lensesService.clearLenses(editorToUse)
            },
            {
                val range = Range(expandedStartOffset, expandedEndOffset)
                if (targetStartLine != null && targetStartLine == 0) {
                    range.start = 0
                    range.end = 0
                }
                FileDocumentManager.getInstance().getFile(editorToUse.document)?.let {
                    val path = it.url
                    lensesService.updateLenses(
                        editorToUse,
                        path,
                        it,
                        lensesService.generateInlineEditStartLense(range, taskId)
                    )
                }
            },
            project,
            editorToUse,
            startLine,
            endLine,
            {},
            {
                // End lens over the same range as the start lens, again collapsed to 0..0 when
                // targetStartLine is 0.
                val range = Range(expandedStartOffset, expandedEndOffset)
                if (targetStartLine != null && targetStartLine == 0) {
                    range.start = 0
                    range.end = 0
                }
                FileDocumentManager.getInstance().getFile(editorToUse.document)?.let {
                    val path = it.url
                    lensesService.updateLenses(
                        editorToUse,
                        path,
                        it,
                        lensesService.generateInlineEditEndLense(range, taskId)
                    )
                }
            },
            editor.virtualFile.path,
            editor.document.text,
            expandedStartOffset,
            expandedEndOffset,
            editor,
            targetStartLine = targetStartLine
        )

        // Registered with the project's EditInlineStreamService under the editor that receives the
        // stream.
        project.service<EditInlineStreamService>().apply {
            register(diffStreamHandler, editorToUse)
        }
        return diffStreamHandler
    }

    private fun getRagAndCall(
        project: Project,
        payloadTextInput: String?,
        conv: Conversation,
        botMsg: ChatMessage,
        currentNode: String,
        kbIds: List<String>? = null
    ) {
        logger.debug("getRagAndCall begin")
        var payloadText = payloadTextInput
        // Project memory applies only to on-boarding with memory enabled and present.
        val useMemory = useProjectMemory(botMsg.commandType, project)
        var ragResult: RetrieveRagResponse? = null
        // Knowledge bases come from the question, or from the parent question when regenerating.
        if (kbIds != null && kbIds!!.isNotEmpty()) {
            for (kbId in kbIds) {
                val rag = CockpitConfiguration.getInstance().getRagByKbId(kbId)
                if (rag != null) {
                    // Example: text "@docs/api how to log in" with rag.path "docs/api" becomes "
                    // how to log in"; ids without a configured rag are left in the text.
                    payloadText = payloadText?.replace("@" + rag.path, "")
                }
            }

            // With project memory in use, retrieval is skipped, ragResult stays null and the
            // stripped question is sent as the user message.
            if (!useMemory) {
                ragResult = coderiderClient.retrieveRagDocuments(
                    RetrieveRagRequest(
                        query = payloadText ?: "",
                        kbIds = kbIds
                    )
                )
            }
        }

        // Taken after retrieval, so the time-to-first-token report covers only the model call.
        var startTime = System.currentTimeMillis();
        // conv.model must be a key of loomModels; getConversation sets it from currentChatModelId.
        val modelConf = ModelsConfiguration.getInstance().loomModels[conv.model]!!
        // Declared before the callbacks so they capture the variable and see the canceller once
        // chat returns it; a callback that runs earlier sees null, and releaseCanceller then
        // returns false.
        var callCanceller: (() -> Unit)? = null

        logger.debug("getRagAndCall callbacks generate begin")
        val callbacks = object : GenerationCallbacks {
            // Limits the time-to-first-token report to the first change of this request.
            var first = true
            // Each change assigns, not appends, the text and reasoning, and pushes the reply to
            // the page without storing it.
            override fun onChange(text: String, reasonText: String?) {
                updateCodeRiderStatus(CodeRiderStatus.THINKING)
                botMsg.text = text
                botMsg.reasoningText = reasonText
                botMsg.displayText = botMsg.text
                updateMessage(conv, project = project, msg = botMsg)
                if (first) {
                    try {
                        // Failures of the time report are logged only, so they never interrupt
                        // streaming.
                        val nowTime = System.currentTimeMillis()
                        // TTFT 事件上报可能会失败
                        TrackService.TTFT(conversations[project]!!.model, nowTime - startTime, nowTime)
                    }catch (e:Throwable){
                        logger.error(e.message)
                    }
                    first = false
                }
            }

            // Marks the reply finished, appends a collapsible source list when retrieval returned
            // URLs, stores it as the current node, restores the logged-in status and releases this
            // request's canceller. The text argument is used only when URLs exist; otherwise the
            // reply keeps what onChange set.
            override fun onComplete(text: String?, reasonText: String?) {
                botMsg.status = Status.finished
                // 追加知识库来源信息
                ragResult?.let { ragRes ->
                    ragRes.urls.takeIf { !it.isNullOrEmpty() }?.let { urls ->
                        val count = urls.size
                        // Each URL is shown as its last path segment. Example: a URL ending in
                        // "/guide/intro/" loses its http(s) scheme and trailing slash and shows
                        // "intro", numbered from 1.
                        val listItems = urls.mapIndexed { index, url ->
                            val firstRemovePrefixUrl = url.replace("""^https?://""".toRegex(), "")
                            val finalShowText = firstRemovePrefixUrl.replace("""/$""".toRegex(), "")
                                .substringAfterLast("/")
                            """ <li style="margin: 4px 0;">
                        <span style="opacity: 0.7; margin-right: 6px;">${index + 1}.</span>
                        <a href="$url" target="_blank" rel="noopener noreferrer"
                          style="color: var(--vscode-textLink-foreground, #0066cc); text-decoration: none;">
                          ${finalShowText}
                        </a>
                      </li>"""
                        }.joinToString("\n")

                        // The block holds the localized title with the URL count and the list; it
                        // is appended to displayText only, and text keeps the model's reply.
                        val referencesSuffix = """

<details style="margin: 12px 0;">
                                    <summary style="cursor: pointer; opacity: 0.8; user-select: none; list-style: none; position: relative;width: fit-content;">
                                      <svg class="arrow-icon" width="12" height="12" xmlns="http://www.w3.org/2000/svg" viewBox="0 0 16 16" style="display: inline-block; position: absolute; right: -16px; top:4px; transition: transform 0.2s ease; vertical-align: middle;">
                                        <path fill="none" stroke="currentColor" stroke-width="2" stroke-linecap="round" stroke-linejoin="round" d="m4 6 4 4 4-4"></path>
                                      </svg>
                                  ${getMessage("rag.reference.title")} ($count)
                                    </summary>
                                    <ul style="list-style: none; padding: 0; margin: 8px 0 0 0;">
                                  $listItems
                                    </ul>
                                 </details>

"""
                        botMsg.reasoningText = reasonText
                        botMsg.displayText = text + referencesSuffix
                    }
                }
                // The reply becomes the current node, so the next question follows it.
                updateMessage(conv, storeConv = true, project = project, msg = botMsg, setAsCurrentNode = true)
                updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
                // Removes the registered canceller only if it is still this request's, so a newer
                // request's canceller stays.
                releaseCanceller(project, callCanceller)
            }

            // A CustomException with a message goes to insertError, which replaces the current
            // message with an error entry. A StreamResetException whose message contains "CANCEL"
            // is silent. Any other error is printed and sent to the page as an error tip.
            override fun onError(text: String?, error: Throwable) {
                when (error) {
                    is CustomException -> error.message?.let { insertError(project, it) }
                    is StreamResetException -> {
                        // 忽略流被主动取消的错误，无需提示用户
                        if (error.message?.contains("CANCEL") != true) {
                            error.printStackTrace()
                            sendToWebview(MessageTip(null, "error",error.message.toString()), project)
                            val tipWindow =
                                project.getService(CockpitChatPluginService::class.java)
                        }
                    }

                    else -> {
                        error.printStackTrace()
                        sendToWebview(MessageTip(null, "error",error.message.toString()), project)
                        val tipWindow =
                            project.getService(CockpitChatPluginService::class.java)
                    }
                }
                // Stops the request through its own canceller, then marks the reply aborted and
                // makes it the current node unless an error entry replaced it.
                if (releaseCanceller(project, callCanceller)) callCanceller?.invoke()
                // With a CustomException the reply was already removed by insertError, so only the
                // conversation is stored; otherwise the aborted reply is written back.
                botMsg.status = Status.aborted
                if (error is CustomException && error.message != null) {
                    storeConversation(conv)
                } else {
                    updateMessage(conv, storeConv = true, project = project, msg = botMsg, setAsCurrentNode = true)
                }
                updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
            }

            // Replaces both text and displayText with the localized sensitive_response text,
            // finishes the reply and stores it as the current node.
            override fun onSensitive() {
                botMsg.text = getMessage("sensitive_response")
                botMsg.displayText = getMessage("sensitive_response")
                botMsg.status = Status.finished
                updateMessage(conv, storeConv = true, project = project, msg = botMsg, setAsCurrentNode = true)
            }
        }

        try {
            logger.debug("getRagAndCall callbacks getLinearMessages ")
            // History from the question back to the root, oldest first.
            val messages = getLinearMessages(currentNode, conv.messages)
            logger.debug("getRagAndCall callbacks forgeChatPrompt ")
            val llmMessages = forgeChatPrompt(messages, useMemory, modelConf.id, project = project)
            // 发起请求
            val parameters = mutableListOf<Message>()
            // Without knowledge bases the whole history is sent, skipping messages with blank
            // text; each speaker is mapped to a role by speakerToRole.
            if (kbIds == null || kbIds!!.isEmpty()) {
                llmMessages.completionMessages.filter { Strings.isNotBlank(it.text) }.map {
                    Message(
                        speakerToRole(it.speaker), it.text!!
                    )
                }.forEach { parameters.add(it) }
            } else {
                // With knowledge bases only two messages are sent: a system message joining the
                // rag.system.text prompt with the first completion message's text, and a user
                // message with the retrieved content or else the stripped question.
                // completionMessages must be non-empty here, and a null question leaves only the
                // system message.
                val systemPrompt = getPrompt("rag.system.text") + llmMessages.completionMessages[0].text
                parameters.add(Message(Role.system, systemPrompt))
                payloadText?.let {
                    if (ragResult != null) {
                        parameters.add(Message(Role.user, ragResult.content))
                    } else {
                        parameters.add(Message(Role.user, it))
                    }
                }

            }

            // Temperature is null when the model has no parameters; stop words come from the
            // forged prompt.
            val params = ChatParameters(
                messages = parameters,
                temperature = modelConf.getParams()?.temperature?.toDouble(),
                stopWords = llmMessages.stopWords,
                loomModel = modelConf.id,
                conversationId = conv.conversationId,
            )

            logger.debug("getRagAndCall chat begin")
            // The client is chosen from the model's key prefix; chat returns the canceller or
            // null.
            callCanceller = getLLMClient(modelConf.key).chat(
                params,
                callbacks,
            )
            // Replaces any earlier canceller of the project without invoking it, so only the
            // latest request can be cancelled from outside.
            callCanceller?.let { projectCancellers[project] = it }
        } catch (error: Throwable) {
            // Setup failed: a canceller already obtained is invoked, the reply is aborted and
            // stored as the current node, the status is restored and the error is rethrown as
            // CustomException with the same message.
            callCanceller?.invoke()
            botMsg.status = Status.aborted
            updateMessage(conv, storeConv = true, project = project, msg = botMsg, setAsCurrentNode = true)
            updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
            throw CustomException(error.message)
        }
    }

    /**
     * Map.remove(key, value) removes only when the stored value equals this canceller, and lambdas
     * compare by identity. Example: request A registers, then request B replaces it; A's
     * completion calls this with A and gets false, and B stays registered. A null canceller always
     * gives false.
     */
    private fun releaseCanceller(project: Project, canceller: (() -> Unit)?): Boolean =
        canceller != null && projectCancellers.remove(project, canceller)

    /**
     * True only for on-boarding when memory is enabled in configuration, enabled for the user, and
     * stored for this project; a project without basePath is checked with "".
     */
    private fun useProjectMemory(commandType: String?, project: Project): Boolean {
        if (commandType != "on-boarding") return false
        // 开启记忆功能
        if (!CockpitConfiguration.getInstance().state.memoryOpen) return false
        // 用户记忆启用
        if (!UserMemoryStorage.getInstance().userChatProjectMemoryState()) return false
        // 当前用户项目存在记忆
        return existProjectMemory(cwd = project.basePath ?: "")
    }

    /**
     * Without a key the default model's key is used. Example: "ollama/llama3" gives the shared
     * OllamaClient, and "deepseek/chat" an OpenAiClient. A key without "/" uses the whole key as
     * the prefix, and an unknown prefix gets a new OpenAiClient on each call.
     */
    fun getLLMClient(modelKey: String? = null): ChatClient {
        val key = modelKey ?: ModelsConfiguration.getInstance().defaultLoomModel.key
        val servicePrefix = key.substringBefore("/")
        val chatClient = llmClients[servicePrefix] ?: OpenAiClient()
        return chatClient
    }

    /**
     * Overwrites an existing entry; unlike insertMessage it does not link the message under a
     * parent's children. The given conversation is used when present, else the project's current
     * one. updatedAt is refreshed, the message alone is sent to the page, and the conversation is
     * stored and the current node moved only when asked; moving it requires a non-null msgId.
     */
    fun updateMessage(
        conv: Conversation? = null,
        storeConv: Boolean? = false,
        project: Project,
        msg: ChatMessage,
        setAsCurrentNode: Boolean? = false
    ) {
        val conversation = conv ?: getConversation(project)
        val conv2 = getConversation(project)
        // A message without an id is not put in the map but is still sent to the page.
        msg.msgId?.let { conversation.messages[it] = msg }
        msg.updatedAt = System.currentTimeMillis()

        if (setAsCurrentNode == true) {
            conversation.currentNode = msg.msgId!!
        }
        sendToWebview(messagesUpdate(conversation, listOf(msg)), project)
        if (storeConv == true) storeConversation(conversation)
    }

    /**
     * Follows parentId links from currentNode to the root and reverses the result. Example: root
     * R, question H1, reply A1, question H2 with currentNode H2 gives [H1, A1, H2]; R is skipped
     * as a system message with empty text. The walk stops at a blank parentId or a parent missing
     * from the map, and throws when currentNode itself is missing. An empty currentNode gives an
     * empty list.
     */
    private fun getLinearMessages(
        currentNode: String,
        messages: Map<String, ChatMessage>
    ): List<ChatMessage> {
        if (currentNode.isEmpty()) {
            return ArrayList()
        }
        val linearMessages = mutableListOf<ChatMessage>()

        var nodeId: String? = currentNode
        while (true) {
            val current = messages[nodeId] ?: throw NoSuchElementException("No message found for id $nodeId")

            // empty system (root) messages are not part of the history
            if (current.speaker != Speaker.system || current.text?.isEmpty() != true) {
                linearMessages.add(current)
            }

            val parentId = current.parentId
            if (parentId.isNullOrBlank()) break

            val hasParent = messages[parentId] != null
            if (!hasParent) break
            nodeId = parentId
        }
        return linearMessages.asReversed()
    }

    /**
     * Removes the current message, normally the reply being streamed, and inserts an error entry
     * under that message's parent, which becomes the current node. When the current message is not
     * found, the entry gets no parent; in an empty conversation it is attached to a new root.
     */
    fun insertError(project: Project, errorMsg: String) {
        val conv = getConversation(project)
        val assistMsg = conv.messages[conv.currentNode]
        conv.messages.remove(conv.currentNode)

        val botMsg = ChatMessage(
            msgId = Ksuid.generate(),
            parentId = assistMsg?.parentId,
            updatedAt = System.currentTimeMillis(),
            speaker = Speaker.assistant,
            status = Status.error,
            error = errorMsg,
            text = ""
        )
        insertMessage(project, botMsg)
    }

    /**
     * Requires a non-blank msgId. In an empty conversation it first creates a system root with
     * empty text and updatedAt 0, and the message is attached to it. Otherwise a non-blank
     * parentId must exist in the map, and the message id is appended to that parent's children.
     * The message becomes the current node, a human message may set the title, and the message and
     * its parent are sent to the page.
     */
    private fun insertMessage(project: Project, msg: ChatMessage) {
        if (msg.msgId.isNullOrBlank()) throw Exception("ChatHandler: msgId is required by method insertMessage")

        msg.updatedAt = System.currentTimeMillis()
        val conv = getConversation(project)
        // The new id is used only for a root, i.e. when there is no current node.
        val currentNode = conv.currentNode ?: Ksuid.generate()
        // First message in the conv => parent to a "root" message
        var rootMsg: ChatMessage? = null
        if (conv.currentNode.isNullOrBlank()) {
            rootMsg = ChatMessage(
                msgId = currentNode,
                updatedAt = 0L,
                speaker = Speaker.system,
                status = Status.finished,
                text = ""
            )
            conv.messages[rootMsg.msgId!!] = rootMsg
            // On an empty conversation a non-blank parentId throws, as the new root is the only
            // valid parent.
            if (!msg.parentId.isNullOrBlank()) throw Exception("ChatHandler: parentId is required by method insertMessage")
            msg.parentId = rootMsg.msgId
        }
        // Connect msg -> parentMsg
        var parentMsg: ChatMessage? = null
        if (!msg.parentId.isNullOrBlank()) {
            parentMsg = conv.messages[msg.parentId!!]
            if (parentMsg == null) {
                throw Exception("ChatHandler: parent message with id ${msg.parentId} not found")
            }
            if (parentMsg.children == null) parentMsg.children = mutableListOf()
            msg.msgId?.let { parentMsg.children!!.add(it) }
        }

        msg.msgId?.let { conv.messages[it] = msg }
        conv.updatedAt = System.currentTimeMillis()
        conv.currentNode = msg.msgId!!
        // The display text is preferred over the raw text for the title.
        if (msg.speaker == Speaker.human) conv.title = getChatTitle(msg.displayText ?: msg.text, conv.title)

        // The parent is sent as well, because its children list just changed.
        val updatedMsgs = mutableListOf<ChatMessage>(msg)
        parentMsg?.let {
            updatedMsgs.add(it)
        }
        sendToWebview(messagesUpdate(conv, updatedMsgs), project)
    }

    /**
     * Marks every streaming message of this project aborted, then invokes this project's canceller.
     * Returns true only when a canceller was present; without one, both branches return false.
     */
    fun cancelInflightRequests(project: Project): Boolean {
        val conv = getConversation(project)
        // Each streaming message in the whole conversation is aborted and stored one by one,
        // whether or not a canceller exists.
        conv.messages.values.forEach { msg ->
            if (msg.status == Status.streaming) {
                msg.status = Status.aborted
                updateMessage(storeConv = true, project = project, msg = msg)
            }
        }
        val projectCanceller = projectCancellers[project]
        if (projectCanceller == null) {
            if (!CockpitConfiguration.getInstance().isLogin) return false
            return false
        }
        // Released before invoking, so callbacks triggered by the cancel find nothing in
        // releaseCanceller and do not invoke it again.
        releaseCanceller(project, projectCanceller)
        projectCanceller.invoke()
        updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
        return true
    }

    /**
     * projectId is always a one-element list holding ""; every configured model is offered, along
     * with the selected knowledge bases.
     */
    fun getChatConfig(conv: Conversation): ChatConfig {
        val projectId: List<String> = listOf("")

        return ChatConfig(
            model = conv.model,
            projectId = projectId,
            availableModels = ModelsConfiguration.getInstance().loomModels.values.map {
                ChatModel.fromModelConfig(
                    it
                )
            },
            selectedRag = CockpitConfiguration.getInstance().getSelectedRags()
        )
    }

    /**
     * The choice is kept in configuration, from which getConversation sets the model; an unknown
     * key leaves the default model.
     */
    fun handleChatChangeModel(project: Project, modelKey: String) {
        ModelsConfiguration.getInstance().state.chatModelKey = modelKey
        val conv = getConversation(project)
        // Set now so the object already carries the new key before the next getConversation reads
        // configuration again.
        conv.model = modelKey
    }

    /**
     * Builds a new streaming reply under the same question as msgId. In place, it is written with
     * updateMessage and made the current node without joining the question's children, and the old
     * reply stays in the map. Otherwise insertMessage adds it as a sibling. The question's text
     * and knowledge bases are reused, and msgId must have a parent, since parentId is asserted
     * non-null.
     */
    fun handleChatRegenerate(project: Project, msgId: String, inPlace: Boolean) {
        val conv = getConversation(project)
        // msgId is robot (assist) message
        val assistMsg = conv.messages[msgId]
        var parentId: String? = assistMsg?.parentId
        val parentMsg: ChatMessage? = conv.messages[parentId]
        val botMsg = ChatMessage(
            msgId = Ksuid.generate(),
            parentId = parentId,
            updatedAt = System.currentTimeMillis(),
            speaker = Speaker.assistant,
            text = "",
            status = Status.streaming, // start as streaming,
            commandType = assistMsg?.commandType
        )
        if (inPlace) {
            updateMessage(conv, storeConv = true, project = project, msg = botMsg, setAsCurrentNode = true)
        } else {
            insertMessage(project, botMsg)
        }
        getRagAndCall(project, parentMsg?.text, conv, botMsg, currentNode = parentId!!, kbIds = parentMsg?.kbIds)
        // Regeneration of a code command is reported with the conversation's model.
        assistMsg?.commandType?.let {
            TrackService.codeBlockCommandUsage(conv.model, it, "regenerate")
        }
    }

    /**
     * Removes the reply and its question and moves the current node to the question's parent, so
     * the next question skips that exchange. The parent's children list is left as it is. If msgId
     * is unknown, no question is found and the current node stays. The whole conversation is sent
     * and stored.
     */
    fun chatClearContext(project: Project, msgId: String) {
        val conv = getConversation(project)
        // msgId is assist message
        val assistMsg = conv.messages[msgId]
        var userMsg = conv.messages[assistMsg?.parentId]
        conv.messages.remove(msgId)
        if (userMsg != null) {
            conv.messages.remove(userMsg.msgId)
            conv.currentNode = userMsg.parentId
        }
        sendToWebview(ConversationReq(payload = conv), project)
        storeConversation(conv)
    }

    /**
     * Starts an empty conversation for the project and shows it in the chat page; the previous one
     * stays in the history.
     */
    fun newConversation(project: Project) {
        // init must run first so getConversation returns the new conversation.
        init(project)
        sendToWebview(ConversationReq(payload = getConversation(project)), project)
    }

    /**
     * Stores a conversation from the history again, e.g. after a rename; a project that has it open
     * takes the new title.
     */
    fun putConversation(conversation: Conversation) {
        // Every open project showing this conversation takes the new title before it is stored.
        conversations.values.filter { it.conversationId == conversation.conversationId }
            .forEach { it.title = conversation.title }
        storeConversation(conversation)
    }

    /**
     * The page's update of changed messages: each message whole, and the node the next question
     * answers.
     */
    private fun messagesUpdate(conv: Conversation, msgs: List<ChatMessage>) = mapOf(
        "type" to "updateMessages",
        "conversationId" to conv.conversationId,
        "title" to conv.title,
        "currentNode" to conv.currentNode,
        "payload" to msgs,
    )

    /**
     * Empty conversations are not stored. A failure is logged, so the answer still reaches the page.
     */
    private fun storeConversation(conv: Conversation) {
        try {
            ConversationStorage.getInstance().putConversation(conv)
        } catch (e: Exception) {
            // Only Exception is caught; the conversation id and message are logged as a warning.
            logger.warn("Failed to store conversation ${conv.conversationId}: ${e.message}")
        }
    }

    /**
     * The files an edit used, one Markdown list line each, e.g. "- `src/A.kt`".
     */
    private fun formatFileRefInfo(fileRefs: List<Any>): String =
        fileRefs.map { it.toString() }.distinct().joinToString("\n") { "- `$it`" }
}
