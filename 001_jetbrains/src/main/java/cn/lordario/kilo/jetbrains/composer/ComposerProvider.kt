/*
 * Connects a JCEF webview to this project's Composer tasks. execute() parses each JSON message,
 * reads its "type" and runs the matching handler in a coroutine on a shared IO scope. Most
 * handlers either store one setting in ComposerConfiguration and echo only that field as a partial
 * "state" message, or act on the current Composer. getComposer() finds that Composer in
 * composerMap by the atomic current task id and creates it when it is missing. taskStack holds the
 * open tasks with the focused one last: pushing emits TaskFocused, and popping unfocuses, aborts,
 * stops and unregisters the task and then makes the new top current. All replies are serialised
 * with Gson and run as window.postMessage in the browser last stored by execute() or setBrowser(),
 * and the taskId overloads drop messages whose id is no longer current.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.client.coderiderClient
import cn.lordario.kilo.jetbrains.client.logout
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.config.AutoApprovalSettings
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import cn.lordario.kilo.jetbrains.composer.config.ProviderSettingsManager
import cn.lordario.kilo.jetbrains.composer.dto.ApiConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.BrowserSettings
import cn.lordario.kilo.jetbrains.composer.dto.ChatContent
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.dto.ComposerMessage
import cn.lordario.kilo.jetbrains.composer.dto.ExtensionMessage
import cn.lordario.kilo.jetbrains.composer.dto.ModelInfo
import cn.lordario.kilo.jetbrains.composer.dto.OpenFileOptions
import cn.lordario.kilo.jetbrains.composer.dto.ProviderState
import cn.lordario.kilo.jetbrains.composer.dto.TaskHistoryRequestPayload
import cn.lordario.kilo.jetbrains.composer.dto.TaskInfo
import cn.lordario.kilo.jetbrains.composer.event.RooCodeEventName
import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceInstalledMetadata
import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceManager
import cn.lordario.kilo.jetbrains.composer.mcp.McpHub
import cn.lordario.kilo.jetbrains.composer.mode.ComposerMode
import cn.lordario.kilo.jetbrains.composer.mode.ComposerModeManager
import cn.lordario.kilo.jetbrains.composer.mode.CustomModePrompt
import cn.lordario.kilo.jetbrains.composer.rules.RuleService
import cn.lordario.kilo.jetbrains.composer.service.FileService
import cn.lordario.kilo.jetbrains.composer.service.MessageEnhancer
import cn.lordario.kilo.jetbrains.composer.service.TerminalService
import cn.lordario.kilo.jetbrains.composer.util.GitUtils
import cn.lordario.kilo.jetbrains.composer.util.TaskHistoryProcessor
import cn.lordario.kilo.jetbrains.composer.util.getFilePaths
import cn.lordario.kilo.jetbrains.composer.util.searchFiles
import cn.lordario.kilo.jetbrains.composer.util.unescapeHtml
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.services.TrackService
import cn.lordario.kilo.jetbrains.services.handleError
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.jcef.JBCefBrowser
import java.awt.Desktop
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** 展示 diff 的最长时间 */
val presentDiffMaxTime = 5000L

/**
 * 在编辑器中打开文件
 */
fun File.openInEditor(project: Project) {
    // Refreshing the VFS lets a file that was just written on disk be found. When no virtual file
    // exists for the path, the function returns without opening anything or reporting it.
    val vFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(this) ?: return
    // Opening an editor touches Swing UI, so the call is posted to the event dispatch thread
    // instead of running on the caller's thread, which can be an IO coroutine.
    ApplicationManager.getApplication().invokeLater {
        FileEditorManager.getInstance(project).openFile(vFile, true)
    }
}

// Project service that keeps the task stack, task ids and composer map, and that creates and
// tears down tasks.
/**
 * One instance exists per project, so the browser field and every call to execute() share state
 * across all webview messages of that project.
 *
 * Project-level service whose handlers take a parsed webview message, apply it to settings or
 * project work, and answer the webview with a partial "state" update holding only the changed
 * field.
 *
 * Project-level service, so each open project has its own provider, logger and McpHub.
 *
 * One instance per project. It routes webview messages to the project's Composer and to the shared
 * ComposerConfiguration, then echoes the changed state back to the webview.
 */
@Service(Service.Level.PROJECT)
class ComposerProvider(val project: Project) {

    /**
     * Ordered from the root task at index 0 to the focused task at the end. createTask reads the
     * first entry as rootTask and the size as the next taskNumber, and removeComposerFromStack
     * always pops the last entry.
     */
    private val taskStack = mutableListOf<Composer>()
    /**
     * Starts at 0. initializeTaskHistoryVersion moves it to 1 only while it is still 0, and
     * toggleTaskFavorite increments it after each saved change, so a changed value marks a changed
     * task history.
     */
    internal val taskHistoryVersion = AtomicInteger(0)

    /**
     * IO coroutine scope of this provider.
     */
    private val ioCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val logger = Logger.getInstance("ComposerProvider")

    /**
     * Counts every Composer pushed by getComposer, newComposer and createTask that has not been
     * popped yet.
     */
    fun getTaskStackSize(): Int = taskStack.size

    /**
     * Task ids in stack order, root first and focused task last. The list is a fresh snapshot, so
     * later pushes or pops do not change it.
     */
    fun getCurrentTaskStack(): List<String> = taskStack.map { it.taskId }

    /**
     * The focused task is the last one pushed. Returns null on an empty stack and never creates a
     * task, unlike getComposer.
     */
    fun getCurrentTask(): Composer? {
        return taskStack.lastOrNull()
    }

    fun getTaskHistoryVersion(): Int {
        return taskHistoryVersion.get()
    }

    fun initializeTaskHistoryVersion() {
        // compareAndSet makes this a one-time step. A second call, or a call after
        // toggleTaskFavorite has already raised the counter, leaves the value as it is: 0 becomes
        // 1, and 3 stays 3.
        taskHistoryVersion.compareAndSet(0, 1)
    }

    /**
     * Adds a Composer to the stack and emits TaskFocused on it.
     *
     * @param task The Composer to add to the stack
     */
    fun addComposerToStack(task: Composer) {
        // The task is pushed before the event is emitted, so it is already on the stack when
        // TaskFocused fires.
        taskStack.add(task)
        // Any Throwable from emit is swallowed. The push stays done, and callers such as
        // getComposer still get their Composer back.
        try {
            task.emit(RooCodeEventName.TaskFocused)
        } catch (e: Throwable) {
            // 忽略 emit 抛出的异常
        }
    }

    /**
     * Removes and destroys the top Composer from the stack.
     */
    fun removeComposerFromStack() {
        // Popping an empty stack returns quietly, so finishSubTask and the cleanup paths can call
        // this without checking first.
        if (taskStack.isEmpty()) {
            return
        }

        // Removes the focused task from the end of the list. If the task had a parent below it,
        // that parent becomes the new top.
        val task = taskStack.removeAt(taskStack.lastIndex)

        // TaskUnfocused is emitted before abort and stop, while the task is still intact. An error
        // from emit does not stop the teardown.
        try {
            task.emit(RooCodeEventName.TaskUnfocused)
        } catch (e: Throwable) {
            // 静默处理事件发送错误
        }

        // An abortTask failure is only logged, so the abandon flag, stopTask, removal from the map
        // and the id update still run.
        try {
            task.abortTask()
        } catch (e: Exception) {
            logger.warn("[ComposerProvider#removeComposerFromStack] abortTask failed: ${e.message}")
        }

        // 标记为已废弃
        task.abandoned = true

        // 停止任务
        task.stopTask()

        // 从 composerMap 中移除
        composerMap.remove(task.taskId)
        // The current id follows the new top of the stack. When the stack is empty it becomes
        // null, and the next getComposer call then creates a fresh task under a new UUID.
        setTaskId(taskStack.lastOrNull()?.taskId)
    }

    /**
     * Completes a subtask and returns control to the parent task.
     *
     * @param subTask The subtask being completed
     * @param lastMessage The final message from the completed subtask
     */
    suspend fun finishSubTask(subTask: Composer, lastMessage: String) {
        // Remove the current task (subtask)
        removeComposerFromStack()
        // Read after the pop. The popped subtask still holds its parentTask reference even though
        // it is no longer on the stack or in composerMap.
        val parentTask = subTask.parentTask
        // Complete the subtask in the parent task
        try {
            // If completeSubtask throws, the error is logged and the mode is still restored and
            // the parent unpaused.
            parentTask?.completeSubtask(lastMessage)
        } catch (e: Throwable) {
            // 记录错误后继续恢复父任务
            logger.error("[ComposerProvider#finishSubTask] completeSubtask failed", e)
        }

        // The mode falls back to "code" when there is no parent or the parent has no chat
        // settings. Any failure here, including one from emitting TaskUnpaused, is swallowed
        // without a log.
        try {
            // Switch back to parent task mode
            ComposerConfiguration.getInstance().state.mode = parentTask?.chatSettings?.mode ?: "code"

            // Unpause the parent task to continue processing
            parentTask?.emit(RooCodeEventName.TaskUnpaused)
        } catch (e: Throwable) {
            // 静默处理
        }
    }

    /**
     * Returns the IO coroutine scope for this project.
     * @return CoroutineScope for IO operations
     */
    fun getIoCoroutineScope(): CoroutineScope {
        // Lets helpers outside this class, such as the batch delete, start coroutines that live as
        // long as this provider's scope.
        return ioCoroutineScope
    }

    /**
     * 协程工具方法，用于在 IO 作用域中启动协程。
     * 建议子组件使用此方法，而不是直接调用 CoroutineScope 扩展函数
     * @param block The suspending block to execute as a coroutine
     */
    fun launchInIOScope(block: suspend CoroutineScope.() -> Unit) {
        // The scope uses a SupervisorJob, so an exception in one handler coroutine does not cancel
        // the scope or the other running handlers.
        ioCoroutineScope.launch(block = block)
    }

    /**
     * Composer map for getComposer and setComposer methods
     * Composers keyed by task id, which is the key the current task is looked up by when cleared.
     */
    var composerMap: MutableMap<String, Composer> = ConcurrentHashMap()

    /**
     * 内部状态：当前任务ID
     * Id of the task currently shown. It is set by handlers and read from IO-scope coroutines.
     */
    private val _taskId = AtomicReference<String?>()

    /**
     * McpHub and ComposerModeManager are project services, fetched once when this provider is
     * constructed and shared by every handler.
     */
    val mcpHub: McpHub = project.service<McpHub>()

    val modeManager: ComposerModeManager = project.service<ComposerModeManager>()

    /**
     * Returns the same value as the taskId property, because both read the atomic reference
     * directly.
     */
    fun getTaskId(): String? {
        return _taskId.get()
    }

    fun setTaskId(value: String?) {
        // Only changes which composer is current. It does not create, push or remove any Composer;
        // a later getComposer call creates one under this id if the map has none.
        _taskId.set(value)
    }

    /**
     * Gets the current Composer, creating one if needed.
     * 这里是有状态的，如果当前没有任务，则会创建一个新的任务。
     *
     * @return The current Composer
     */
    @Synchronized
    fun getComposer(): Composer {
        // There are three cases. An id that is set and mapped returns the mapped composer. An id
        // that is set but unmapped gets a new Composer under that id, which is pushed onto the
        // stack. With no id, a new UUID is stored as current and a Composer is created for it.
        // @Synchronized makes concurrent callers of this method take turns.
        val current = _taskId.get()
        return if (current != null) {
            composerMap.getOrPut(current) {
                // 映射中没有该任务时，创建一个新的任务。
                val newComposer = Composer(project = project, taskId = current)
                // A composer created here still joins the stack, so removeComposerFromStack can
                // later emit its events and tear it down.
                addComposerToStack(newComposer)
                newComposer
            }
        } else {
            // This branch changes the current id as a side effect, so code that later reads taskId
            // sees the newly created task.
            val newComposerId = UUID.randomUUID().toString()
            _taskId.set(newComposerId)
            composerMap.getOrPut(newComposerId) {
                // 如果当前没有任务，则创建一个新的任务。
                val newComposer = Composer(project = project, taskId = newComposerId)
                addComposerToStack(newComposer)
                newComposer
            }
        }
    }

    /**
     * 设置 Composer。
     *
     * @param it The Composer to set
     */
    fun setComposer(it: Composer) {
        // putIfAbsent keeps the first composer stored for an id and ignores a second one with the
        // same taskId. It neither pushes onto the stack nor changes the current id.
        composerMap.putIfAbsent(it.taskId, it)
    }

    /**
     * 创建一个新的Composer实例。
     * 此方法用于初始化一个新的任务，并将其添加到任务映射中。
     *
     * 初始化时会生成唯一的 uuid 当做 taskId
     * 并且不会增加任务的任务编号
     */
    fun newComposer(): Composer {
        // Unlike getComposer, this always starts a new task, even when one is current. The
        // previous composer stays in composerMap and stays on the stack below the new one.
        val newComposerId = UUID.randomUUID().toString();
        _taskId.set(newComposerId)
        // A freshly generated UUID is not in the map yet, so the lambda runs and the result is the
        // new, pushed composer.
        return composerMap.getOrPut(newComposerId) {
            // 如果当前没有任务，则创建一个新的任务。
            val newComposer = Composer(project = project, taskId = newComposerId)
            addComposerToStack(newComposer)
            newComposer
        }
    }

    /**
     * Creates a new Composer instance with the specified parameters.
     * All parameters are optional and can be combined with any other parameters.
     *
     * @param text Initial user input
     * @param images Optional images for multimodal input
     * @param parentTask Optional parent Composer for subtask creation
     * @param options Task configuration options
     * @param settings Additional settings for the Composer
     * @return The newly created Composer
     */
    suspend fun createTask(
        text: String? = null,
        images: List<String>? = null,
        parentTask: Composer? = null,
        options: CreateTaskOptions = CreateTaskOptions(),
        settings: RooCodeSettings = RooCodeSettings()
    ): Composer {
        // 生成任务 ID
        val taskId = UUID.randomUUID().toString()

        // Step 1: 创建任务实例
        val task = Composer(project = project, taskId = taskId)

        // The label falls back to "Untitled Task" when no initial text is given.
        task.taskLabel = text ?: "Untitled Task"

        // Step 2: 设置任务信息
        task.rootTask = taskStack.firstOrNull()
        // rootTask and taskNumber are both read before the push. For the first task on an empty
        // stack, rootTask is null and taskNumber is 1; with two tasks already stacked, rootTask is
        // the bottom one and taskNumber is 3.
        task.parentTask = parentTask
        task.taskNumber = taskStack.size + 1

        // Step 3: 注册任务
        composerMap[taskId] = task
        // The task is registered in the map and made current before the push, so anything reacting
        // to TaskFocused, and the state post at the end, sees this task as the current one.
        _taskId.set(taskId)

        // 添加任务到栈列表中
        addComposerToStack(task)

        // Step 4: 用初始消息启动任务
        if (text != null) {
            // A task is started only when text is given. A task created with only images or
            // options waits without a first message.
            task.initTaskWithMsg(text)
        }
        // Step 5: 处理图片
        if (images != null) {
            // A null or empty image list is skipped. Non-empty images are added as extra tool
            // feedback with no text.
            if (images.isNotEmpty()) {
                task.pushAdditionalToolFeedback(null, images)
            }
        }

        // Step 6: 设置聊天设置
        options.mode?.let { mode ->
            val currentSettings = task.chatSettings
            // Replaces only the mode and keeps the other chat settings. When the task has no
            // settings yet, a new ChatSettings holding just that mode is used.
            task.updateChatSettings(currentSettings?.copy(mode = mode) ?: ChatSettings(mode = mode))
        }

        // Step 7: 推送状态到 webview
        browser?.let {
            // Skipped when no browser has been attached yet. The webview then only learns of the
            // task on its next state request.
            postStateToWebview(it)
        }

        // Returns the task that is now current and focused, which the caller can use to drive it
        // further.
        return task;
    }

    /**
     * Written only through setActive, because the property setter is private.
     */
    var isActive: Boolean = true
        private set

    /**
     * Shared Gson instance used by sendToWebview. postMessageToWebview and several handlers create
     * their own instances instead.
     */
    internal val gson = Gson()


    /**
     * The browser that every outgoing message is posted to. execute() overwrites it with the
     * browser of each incoming message, and when it is null, posting does nothing.
     */
    var browser: JBCefBrowser? = null
        private set

    // Java-style setters that callers outside use; the property setters stay private.
    fun setBrowser(browser: JBCefBrowser?) {
        this.browser = browser
    }

    fun setActive(active: Boolean) {
        isActive = active
    }

    /**
     * Parses a message from the webview and dispatches it by its "type" to the matching
     * handler on the IO scope, logging start and end time; failures are reported back
     * to the browser.
     */
    fun execute(msgStr: String, browser: JBCefBrowser) {
        // Stored before dispatch, so replies from any handler, including coroutines that post
        // later, go to the browser that sent the latest message.
        this.browser = browser
        val gson = Gson()
        // The same text is parsed twice: into a ComposerMessage for the handlers that need typed
        // fields (newTask, askResponse, enhancePrompt), and into a JsonObject for all the others.
        val message = gson.fromJson(msgStr, ComposerMessage::class.java)

        val msgJsonObject: JsonObject = JsonParser.parseString(msgStr).asJsonObject
        // Parsing and reading "type" happen on the caller's thread, outside the try below.
        // Malformed JSON or a missing type therefore throws to the caller instead of being sent
        // back through handleError.
        val type = msgJsonObject.get("type").asString

        // A missing requestId becomes an empty string. It is passed to the handlers and included
        // in error replies.
        val requestId = msgJsonObject.get("requestId")?.asString ?: ""


        // Each message gets its own coroutine on the IO dispatcher, so two messages can run at the
        // same time and finish in any order; two quick toggles may be applied in either order.
        launchInIOScope(
            block = {
                try {
                    val eventStartTime = System.currentTimeMillis()

                    val os = System.getProperty("os.name").lowercase()
                    logger.debug("command: $type, requestId: $requestId, msg: $msgStr,startTime: $eventStartTime")
                    // A type with no branch here falls through without any reply. Only the
                    // end-time debug log runs for it.
                    when (type) {
                        "webviewDidLaunch" -> handleWebviewDidLaunch(msgJsonObject, browser, requestId)
                        "newTask" -> handleNewTask(message, browser, requestId)
                        "askResponse" -> handleAskResponse(message, browser, requestId)
                        "customInstructions" -> handleCustomInstructions(msgJsonObject, browser, requestId)
                        "condenseTaskContextRequest" -> handleCondenseTaskContextRequest(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "alwaysAllowReadOnly" -> handleAlwaysAllowReadOnly(msgJsonObject, browser, requestId)
                        "alwaysAllowReadOnlyOutsideWorkspace" -> handleAlwaysAllowReadOnlyOutsideWorkspace(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "alwaysAllowWrite" -> handleAlwaysAllowWrite(msgJsonObject, browser, requestId)
                        "alwaysAllowWriteOutsideWorkspace" -> handleAlwaysAllowWriteOutsideWorkspace(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "alwaysAllowWriteProtected" -> handleAlwaysAllowWriteProtected(msgJsonObject, browser, requestId)
                        "writeDelayMs" -> handleWriteDelayMs(msgJsonObject, browser, requestId)
                        "alwaysAllowBrowser" -> handleAlwaysAllowBrowser(msgJsonObject, browser, requestId)
                        "alwaysAllowMcp" -> handleAlwaysAllowMcp(msgJsonObject, browser, requestId)
                        "alwaysAllowModeSwitch" -> handleAlwaysAllowModeSwitch(msgJsonObject, browser, requestId)
                        "alwaysAllowSubtasks" -> handleAlwaysAllowSubtasks(msgJsonObject, browser, requestId)
                        "alwaysAllowExecute" -> handleAlwaysAllowExecute(msgJsonObject, browser, requestId)
                        "alwaysAllowFollowupQuestions" -> handleAlwaysAllowFollowupQuestions(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "alwaysAllowUpdateTodoList" -> handleAlwaysAllowUpdateTodoList(msgJsonObject, browser, requestId)
                        "followupAutoApproveTimeoutMs" -> handleFollowupAutoApproveTimeoutMs(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "autoApprovalEnabled" -> handleAutoApprovalEnabled(msgJsonObject, browser, requestId)
                        "alwaysApproveResubmit" -> handleAlwaysApproveResubmit(msgJsonObject, browser, requestId)
                        "requestDelaySeconds" -> handleRequestDelaySeconds(msgJsonObject, browser, requestId)
                        "setReasoningBlockCollapsed" -> handleSetReasoningBlockCollapsed(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "terminalOutputLineLimit" -> handleTerminalOutputLineLimit(msgJsonObject, browser, requestId)
                        "terminalOutputCharacterLimit" -> handleTerminalOutputCharacterLimit(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "terminalShellIntegrationTimeout" -> handleTerminalShellIntegrationTimeout(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "terminalShellIntegrationDisabled" -> handleTerminalShellIntegrationDisabled(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "terminalCommandDelay" -> handleTerminalCommandDelay(msgJsonObject, browser, requestId)
                        "terminalPowershellCounter" -> handleTerminalPowershellCounter(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "terminalZshClearEolMark" -> handleTerminalZshClearEolMark(msgJsonObject, browser, requestId)
                        "terminalZshOhMy" -> handleTerminalZshOhMy(msgJsonObject, browser, requestId)
                        "terminalZshP10k" -> handleTerminalZshP10k(msgJsonObject, browser, requestId)
                        "terminalZdotdir" -> handleTerminalZdotdir(msgJsonObject, browser, requestId)
                        "terminalCompressProgressBar" -> handleTerminalCompressProgressBar(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "terminalCommandApiConfigId" -> handleTerminalCommandApiConfigId(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "allowedCommands" -> handleAllowedCommands(msgJsonObject, browser, requestId)
                        "deniedCommands" -> handleDeniedCommands(msgJsonObject, browser, requestId)
                        "openCustomModesSettings" -> handleOpenCustomModesSettings(msgJsonObject, browser, requestId)
                        "searchFiles" -> handleSearchFiles(msgJsonObject, browser, requestId)
                        "searchCommits" -> handleSearchCommits(msgJsonObject, browser, requestId)
                        "openFile" -> handleOpenFile(msgJsonObject, browser, requestId)
                        "openMention" -> handleOpenMention(msgJsonObject, browser, requestId)
                        "cancelTask" -> handleCancelTask(msgJsonObject, browser, requestId)
                        "allowedMaxRequests" -> handleAllowedMaxRequests(msgJsonObject, browser, requestId)
                        "allowedMaxCost" -> handleAllowedMaxCost(msgJsonObject, browser, requestId)
                        "autoCondenseContext" -> handleAutoCondenseContext(msgJsonObject, browser, requestId)
                        "autoCondenseContextPercent" -> handleAutoCondenseContextPercent(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "maxOpenTabsContext" -> handleMaxOpenTabsContext(msgJsonObject, browser, requestId)
                        "browserSettings" -> handleBrowserSettings(msgJsonObject, browser, requestId)
                        "enableCheckpoints" -> handleEnableCheckpoints(msgJsonObject, browser, requestId)
                        "clearTask" -> handleClearTask(browser)
                        "didShowAnnouncement" -> handleDidShowAnnouncement(msgJsonObject, browser, requestId)
                        "selectImages" -> handleSelectImages(msgJsonObject, browser, requestId)
                        "exportCurrentTask" -> handleExportCurrentTask(msgJsonObject, browser, requestId)
                        "showTaskWithId" -> handleShowTaskWithId(msgJsonObject, browser, requestId)
                        "showTaskTimeline" -> handleShowTaskTimeline(msgJsonObject, browser, requestId)
                        "deleteTaskWithId" -> handleDeleteTaskWithId(msgJsonObject, browser, requestId)
                        "deleteMultipleTasksWithIds" -> handleDeleteMultipleTasksWithIds(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "toggleTaskFavorite" -> handleToggleTaskFavorite(msgJsonObject, browser, requestId)
                        "exportTaskWithId" -> handleExportTaskWithId(msgJsonObject, browser, requestId)
                        "resetState" -> handleResetState(msgJsonObject, browser, requestId)
                        "requestOllamaModels" -> handleRequestOllamaModels(msgJsonObject, browser, requestId)
                        "updateTodoList" -> handleUpdateTodoList(msgJsonObject, browser, requestId)
                        "apiConfiguration" -> handleApiConfiguration(msgJsonObject, browser, requestId)
                        "upsertApiConfiguration" -> handleUpsertApiConfiguration(msgJsonObject, browser, requestId)
                        "deleteApiConfiguration" -> handleDeleteApiConfiguration(msgJsonObject, browser, requestId)
                        "renameApiConfiguration" -> handleRenameApiConfiguration(msgJsonObject, browser, requestId)
                        "loadApiConfiguration" -> handleLoadApiConfiguration(msgJsonObject, browser, requestId)
                        "getListApiConfiguration" -> handleGetListApiConfiguration(msgJsonObject, browser, requestId)
                        "loadApiConfigurationById" -> handleLoadApiConfigurationById(msgJsonObject, browser, requestId)
                        "saveApiConfiguration" -> handleSaveApiConfiguration(msgJsonObject, browser, requestId)
                        "refreshOpenRouterModels" -> handleRefreshOpenRouterModels(msgJsonObject, browser, requestId)
                        "refreshOpenAiModels" -> handleRefreshOpenAiModels(msgJsonObject, browser, requestId)
                        "requestVsCodeLmModels" -> handleRequestVsCodeLmModels(msgJsonObject, browser, requestId)
                        "openImage" -> handleOpenImage(msgJsonObject, browser, requestId)
                        "openMcpSettings" -> handleOpenMcpSettings(msgJsonObject, browser, requestId)
                        "openMcpProjectSettings" -> handleOpenMcpSettings(msgJsonObject, browser, requestId, true)
                        "copySystemPrompt" -> handleCopySystemPrompt(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "openExtensionSettings" -> handleOpenExtensionSettings(msgJsonObject, browser, requestId)
                        "accountLoginClicked" -> handleAccountLoginClicked(msgJsonObject, browser, requestId)
                        "accountLogoutClicked" -> handleAccountLogoutClicked(msgJsonObject, browser, requestId)
                        "updatePrompt" -> handleUpdatePrompt(msgJsonObject, browser, requestId)
                        "editMessage" -> handleEditMessage(msgJsonObject, browser, requestId)
                        "toggleToolAutoApprove" -> handleToggleToolAutoApprove(msgJsonObject, browser, requestId)
                        "togglePlanActMode" -> handleTogglePlanActMode(msgJsonObject, browser, requestId)
                        "mode" -> handleMode(msgJsonObject, browser, requestId)
                        "toggleMcpServer" -> handleToggleMcpServer(msgJsonObject, browser, requestId)
                        "refreshAllMcpServers" -> handleMcpRefreshAll(msgJsonObject, browser, requestId)
                        "refreshMcpServers" -> handleMcpRefresh(msgJsonObject, browser, requestId)
                        "checkpointRestore" -> handleCheckpointRestore(msgJsonObject, browser, requestId)
                        "checkpointDiff" -> handleCheckpointDiff(msgJsonObject, browser, requestId)
                        "enhancePrompt" -> handleEnhancePrompt(message, browser, requestId)
                        "getLatestState" -> handleGetLatestState(msgJsonObject, browser, requestId)
                        "getSystemPrompt" -> handleGetSystemPrompt(msgJsonObject, browser, requestId)
                        "copy" -> handleCopy(msgJsonObject, browser, requestId)
                        "exportMode" -> handleExportMode(msgJsonObject, browser, requestId)
                        "importMode" -> handleImportMode(msgJsonObject, browser, requestId)
                        "openProjectMcpSettings" -> handleOpenMcpSettings(msgJsonObject, browser, requestId, true)
                        "deleteMcpServer" -> handleDeleteMcpServer(msgJsonObject, browser, requestId)
                        "downloadMcp" -> handleDownloadMcp(msgJsonObject, browser, requestId)
                        "addRemoteServer" -> handleAddRemoteServer(msgJsonObject, browser, requestId)
                        "fetchLatestMcpServersFromHub" -> handleFetchLatestMcpServersFromHub(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "fetchMcpMarketplace" -> handleFetchMcpMarketplace(msgJsonObject, browser, requestId)
                        "silentlyRefreshMcpMarketplace" -> handleSilentlyRefreshMcpMarketplace(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "fetchMarketplaceData" -> handleFetchMarketplaceData(msgJsonObject, browser, requestId)
                        "installMarketplaceItem" -> handleInstallMarketplaceItem(msgJsonObject, browser, requestId)
                        "removeInstalledMarketplaceItem" -> handleRemoveInstalledMarketplaceItem(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "restartMcpServer" -> handleRestartMcpServer(msgJsonObject, browser, requestId)
                        "taskHistoryRequest" -> handleTaskHistoryRequest(msgJsonObject, browser, requestId)
                        "profileThresholds" -> handleProfileThresholds(msgJsonObject, browser, requestId)
                        "showMcpView" -> handleShowMcpView(msgJsonObject, browser, requestId)
                        "updateCustomMode" -> handleUpdateCustomMode(msgJsonObject, browser, requestId)
                        "deleteCustomMode" -> handleDeleteCustomMode(msgJsonObject, browser, requestId)
                        "taskCompletionViewChanges" -> handleTaskCompletionViewChanges(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "requestLmStudioModels" -> handleRequestLmStudioModels(msgJsonObject, browser, requestId)
                        "CoderiderAuth" -> handleCoderiderAuth(msgJsonObject, browser, requestId)
                        "subscribeEmail" -> handleSubscribeEmail(msgJsonObject, browser, requestId)
                        "toggleToolAlwaysAllow" -> handleToggleToolAlwaysAllow(msgJsonObject, browser, requestId)
                        "toggleToolEnabledForPrompt" -> handleToggleToolEnabledForPrompt(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "toggleWorkflow" -> handleToggleWorkflow(msgJsonObject)
                        "toggleRule" -> handleToggleRule(msgJsonObject)
                        "createRuleFile" -> handleCreateRuleFile(msgJsonObject)
                        "deleteRuleFile" -> handleDeleteRuleFile(msgJsonObject)
                        "language" -> handleLanguage(msgJsonObject, browser, requestId)
                        "selectLoomModel" -> {}
                        "ModelConfig" -> handleModelConfig(browser)
                        "checkRulesDirectory" -> handleCheckRulesDirectory(msgJsonObject, browser, requestId)
                        "refreshRules" -> handleRefreshRules()
                        "runCommand" -> handleRunCommand(msgJsonObject, browser, requestId)
                        "terminalOperation" -> handleTerminalOperation(msgJsonObject)
                        "allowVeryLargeReads" -> handleAllowVeryLargeReads(msgJsonObject, browser, requestId)
                        "maxDiagnosticMessages" -> handleMaxDiagnosticMessages(msgJsonObject, browser, requestId)
                        "includeDiagnosticMessages" -> handleIncludeDiagnosticMessages(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "autoApprovalSettings" -> handleAutoApprovalSettings(msgJsonObject, browser, requestId)
                        "maxWorkspaceFiles" -> handleMaxWorkspaceFiles(msgJsonObject, browser, requestId)
                        "showRooIgnoredFiles" -> handleShowRooIgnoredFiles(msgJsonObject, browser, requestId)
                        "maxReadFileLine" -> handleMaxReadFileLine(msgJsonObject, browser, requestId)
                        "maxConcurrentFileReads" -> handleMaxConcurrentFileReads(msgJsonObject, browser, requestId)
                        "showAutoApproveMenu" -> handleShowAutoApproveMenu(msgJsonObject, browser, requestId)
                        "showFeedbackOptions" -> {
                            // Opens a fixed feedback page in the system browser, but only where
                            // the desktop supports the BROWSE action; elsewhere nothing happens
                            // and nothing is reported.
                            val desktop = Desktop.getDesktop()
                            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                                desktop.browse(URI("https://forum.vendor.example/forum.php?mod=forumdisplay&fid=17"))
                            }
                        }
                    }

                    val eventEndTime = System.currentTimeMillis()
                    // Wall-clock milliseconds of the handler call. For handlers that launch their
                    // own coroutine, this covers only the launch, not the work done afterwards.
                    val duration = eventEndTime - eventStartTime

                    logger.debug("command: $type, requestId: $requestId, msg: $msgStr,endTime: $eventEndTime, duration: $duration")
                } catch (e: Throwable) {
                    // Catches every Throwable, including Errors. The failure is printed and sent
                    // back with the message type and requestId so the reply refers to the request
                    // that failed.
                    e.printStackTrace()
                    handleError(
                        browser,
                        type,
                        requestId,
                        null,
                        e.message
                    )
                }
            }
        )
    }


/**
 * Handlers that process incoming webview messages for terminal operations,
 * custom modes, rule files, workflows and task context condensing.
 */
    private fun handleTerminalOperation(msgJsonObject: JsonObject) {
        // A missing or blank operation returns before TerminalService is even looked up.
        val operation = msgJsonObject.get("terminalOperation")?.asString

        if (operation.isNullOrBlank()) return

        try {
            // Any exception from the terminal service is logged as a warning only and is not
            // reported to the webview.
            val terminalService = project.service<TerminalService>()
            terminalService.handleTerminalOperation(operation)
        } catch (e: Exception) {
            logger.warn("handleTerminalOperation failed: ${e.message}")
        }
    }
    private suspend fun handleDeleteCustomMode(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // A missing or JSON-null slug returns without any reply.
        val slug = msgJsonObject.get("slug")?.takeUnless { it.isJsonNull }?.asString ?: return
        // A slug that getCustomModeBySlug does not find also returns silently, so only known
        // custom modes reach the delete path.
        val deletedMode = modeManager.getCustomModeBySlug(slug) ?: return
        val checkOnly = msgJsonObject.get("checkOnly")?.takeUnless { it.isJsonNull }?.asBoolean ?: false

        // With checkOnly set, only a deleteCustomModeCheck echo with the slug is sent, and nothing
        // is deleted.
        if (checkOnly) {
            postMessageToWebview(
                mapOf(
                    "type" to "deleteCustomModeCheck",
                    "slug" to slug,
                )
            )
            return
        }

        // Clean up custom rule files if any
        val modeRulePath = modeManager.getModeRuleDirectory(deletedMode)
        // The rule directory path was computed from deletedMode before this call, so it is still
        // available once the mode itself has been removed.
        modeManager.deleteCustomMode(slug)

        // Delete rule file
        if (modeRulePath.toFile().exists()) {
            // Removes the directory together with everything under it. The check above skips modes
            // that never had a rule directory.
            modeRulePath.toFile().deleteRecursively()
        }

        // Push new mode list to WebView so the dropdown updates
        val customModes = modeManager.getAllCustomModes()
        // The state reply sets mode to "code" along with the remaining custom modes, so the
        // dropdown moves off the deleted mode.
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to ProviderState(
                    customModes = customModes,
                    mode = "code"
                )
            )
        )
    }

    /**
     * Handle exportMode message - export a mode to YAML file
     */
    private fun handleExportMode(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // A missing slug returns silently. getModeBySlug covers both custom and default modes.
        val slug = msgJsonObject.get("slug")?.takeUnless { it.isJsonNull }?.asString ?: return
        // Try to get mode (custom mode or default mode)
        val mode: ComposerMode? = modeManager.getModeBySlug(slug)

        if (mode == null) {
            return
        }

        // The export runs in its own coroutine through the four-argument overload, which receives
        // the mode found here.
        launchInIOScope { handleExportMode(mode, slug, browser, requestId) }
    }

    /**
     * Handle createRuleFile message - create a new rule file
     */
    private fun handleCreateRuleFile(msgJsonObject: JsonObject) {
        // filename is required, while isGlobal defaults to false and ruleType defaults to "rule".
        val filename = msgJsonObject.get("filename")?.takeUnless { it.isJsonNull }?.asString
        val isGlobal = msgJsonObject.get("isGlobal")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
        val ruleType = msgJsonObject.get("ruleType")?.takeUnless { it.isJsonNull }?.asString ?: "rule"

        // A blank or missing filename logs a warning and returns before any coroutine starts.
        if (filename.isNullOrBlank()) {
            logger.warn("createRuleFile: missing filename")
            return
        }

        // Creating the rule and the refresh that follows share one coroutine, so new rules data is
        // posted only after the file exists. Failures are logged and not sent to the webview.
        launchInIOScope {
            try {
                val ruleService = project.service<RuleService>()
                ruleService.createRuleFile(filename, isGlobal, ruleType)
                // Refresh rules after creating new file
                handleRefreshRules()
            } catch (e: Exception) {
                logger.error("Failed to create rule file", e)
            }
        }
    }

    /**
     * Handle toggleRule message - toggle a single rule file enabled/disabled
     */
    private fun handleToggleRule(msgJsonObject: JsonObject) {
        // Both rulePath and enabled are required. The flag is set to whatever the webview sends,
        // not flipped from the stored value.
        val rulePath = msgJsonObject.get("rulePath")?.takeUnless { it.isJsonNull }?.asString ?: return
        // Read enabled state from WebView message
        val enabled = msgJsonObject.get("enabled")?.takeUnless { it.isJsonNull }?.asBoolean
            ?: return
        val isGlobal = msgJsonObject.get("isGlobal")?.takeUnless { it.isJsonNull }?.asBoolean ?: false

        val ruleService = project.service<RuleService>()
        // Runs in the dispatching coroutine. Afterwards the complete rules data is rebuilt and
        // posted, not just the changed entry.
        ruleService.toggleRule(rulePath, enabled, isGlobal)

        // Refresh rules after toggling
        handleRefreshRules()
    }

    /**
     * Handle toggleWorkflow message - toggle a single workflow file enabled/disabled
     * If workflowPath is missing, rulePath is used instead
     */
    private fun handleToggleWorkflow(msgJsonObject: JsonObject) {
        // Accept both workflowPath and rulePath
        val workflowPath = msgJsonObject.get("workflowPath")?.takeUnless { it.isJsonNull }?.asString
            ?: msgJsonObject.get("rulePath")?.takeUnless { it.isJsonNull }?.asString ?: return
        // Like toggleRule, a missing enabled flag returns silently; isGlobal defaults to false.
        val enabled = msgJsonObject.get("enabled")?.takeUnless { it.isJsonNull }?.asBoolean
            ?: return
        val isGlobal = msgJsonObject.get("isGlobal")?.takeUnless { it.isJsonNull }?.asBoolean ?: false

        val ruleService = project.service<RuleService>()
        // The same RuleService is used for rules and workflows; only the method differs.
        ruleService.toggleWorkflow(workflowPath, enabled, isGlobal)

        // Refresh rules after toggling
        handleRefreshRules()
    }

    /**
     * Handle deleteRuleFile message - delete a rule file
     */
    private fun handleDeleteRuleFile(msgJsonObject: JsonObject) {
        // A missing rulePath returns silently. Otherwise the file is deleted and the rules data is
        // rebuilt and posted.
        val rulePath = msgJsonObject.get("rulePath")?.takeUnless { it.isJsonNull }?.asString ?: return

        val ruleService = project.service<RuleService>()
        ruleService.deleteRuleFile(rulePath)

        // Refresh rules after deletion
        handleRefreshRules()
    }

    /**
     * Handle refreshRules message - refresh rules data and send to webview
     */
    private fun handleRefreshRules() {
        // The map from buildRulesData is posted unchanged as the whole message, so every rule
        // toggle, delete or create ends in this full refresh.
        val ruleService = project.service<RuleService>()
        val data = ruleService.buildRulesData()
        postMessageToWebview(data)
    }

    /**
     * Handle importMode message - import a mode from YAML file
     */
    private fun handleImportMode(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // source defaults to "project" and is passed through unchanged to importModeFromFiles.
        val source = msgJsonObject.get("source")?.takeUnless { it.isJsonNull }?.asString ?: "project"

        // Must run on EDT - ApplicationManager.getApplication().invokeLater ensures EDT
        ApplicationManager.getApplication().invokeLater {
            // The dialog is built from a FileSaverDescriptor restricted to the yaml extension.
            // choose blocks this EDT task until the user picks files or cancels.
            val fileChooser = FileChooserFactory.getInstance().createFileChooser(
                FileSaverDescriptor("Import Mode", "Import Mode from YAML file", "yaml"),
                project,
                null
            )
            val files = fileChooser.choose(project)

            // An empty selection is treated as a cancel and reported as an importModeResult with
            // success false and error "cancelled".
            if (files.isEmpty()) {
                postMessageToWebview(
                    mapOf(
                        "type" to "importModeResult",
                        "success" to false,
                        "error" to "cancelled"
                    )
                )
                return@invokeLater
            }

            // File chooser returned successfully, transition to IO scope for file I/O.
            launchInIOScope { importModeFromFiles(files, source) }
        }
    }

    /**
     * Handle condenseTaskContextRequest message
     * Executes context condensing for the specified task
     */
    private suspend fun handleCondenseTaskContextRequest(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        // The task id arrives in the "text" field. A missing or unknown id skips condensing, but
        // the response is still posted, echoing the id, or null when none was given.
        val taskId = msgJsonObject.get("text")?.takeUnless { it.isJsonNull }?.asString

        if (taskId != null) {
            val composer = composerMap[taskId]
            composer?.condenseContext()
        }

        // Posted after condenseContext returns, so for a known task the response follows the
        // finished condense.
        postMessageToWebview(
            mapOf(
                "type" to "condenseTaskContextResponse",
                "text" to taskId
            )
        )
    }


    //#region 提示词处理

    private suspend fun handleCopySystemPrompt(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {

        // Generates the prompt from the current composer, which is created first if no task is
        // current.
        val systemPrompt = getComposer().generateSystemPrompt()

        // 将系统提示词复制到剪贴板
        val stringSelection = StringSelection(systemPrompt)
        // Goes through the IDE clipboard manager. Nothing is posted back to the webview.
        val clipboard = CopyPasteManager.getInstance()
        clipboard.setContents(stringSelection)
    }

    private suspend fun handleGetSystemPrompt(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        // The requested mode slug is only echoed back in the reply. generateSystemPrompt is called
        // on the current composer without the slug.
        val mode = msgJsonObject.get("mode")

        if (mode != null && !mode.isJsonNull) {
            val slug = mode.asString ?: return

            val systemPrompt = getComposer().generateSystemPrompt()

            // 发送系统提示词到 webview
            postMessageToWebview(
                mapOf(
                    "type" to "systemPrompt",
                    "text" to systemPrompt,
                    "mode" to slug
                )
            )
        }
    }

    private fun handleUpdatePrompt(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        val promptMode = msgJsonObject.get("promptMode")

        // A missing or JSON-null promptMode stops the update before anything is parsed.
        if (promptMode == null || promptMode.isJsonNull) {
            return
        } else {
            val promptModeText = promptMode.asString ?: return
            val customPrompt = msgJsonObject.get("customPrompt")

            if (customPrompt == null || customPrompt.isJsonNull) {
                return
            } else {
                try {
                    // Gson maps the JSON object straight onto CustomModePrompt. The map entry for
                    // promptModeText is then replaced, and the whole prompt map is echoed back.
                    val customModePrompt =
                        Gson().fromJson(
                            customPrompt,
                            CustomModePrompt::class.java
                        )
                    // Saving under the same promptMode key replaces its earlier prompt. If
                    // customPrompt cannot be parsed, the exception is logged and reported, nothing
                    // is stored and the webview gets no refresh.
                    ComposerConfiguration.getInstance().state.customModePrompts[promptModeText] =
                        customModePrompt

                    //刷新前端
                    postMessageToWebview(
                        mapOf(
                            "type" to "state",
                            "state" to ProviderState(
                                customModePrompts = ComposerConfiguration.getInstance().state.customModePrompts
                            )
                        )
                    )
                } catch (e: Exception) {
                    logger.error("Failed to update prompt for $promptModeText", e)
                    handleError(browser, "updatePrompt", requestId, null, e.message)
                }
            }
        }

    }

    //#endregion

    //#region 自定义模式管理
    private suspend fun handleUpdateCustomMode(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        // A missing or JSON-null modeConfig does nothing and sends no reply.
        val modeConfig = msgJsonObject.get("modeConfig")

        if (modeConfig != null && !modeConfig.isJsonNull) {
            val customMode: ComposerMode
            val slug: String

            try {
                customMode = Gson().fromJson(
                    modeConfig,
                    ComposerMode::class.java
                )
                // Parse and save errors are reported through handleError and return before any
                // state is posted, so the webview keeps its old mode list.
                slug = customMode.slug
                val existingMode = modeManager.getCustomModeBySlug(slug)
                //写入文件
                withContext(Dispatchers.IO) {
                    modeManager.updateCustomModes(slug, customMode)
                }
            } catch (e: Exception) {
                logger.error("Failed to update custom mode", e)
                handleError(browser, "updateCustomMode", requestId, null, e.message)
                return
            }

            // The state reply carries every custom mode and selects the saved mode's slug. Any
            // error while building or posting it is swallowed.
            try {
                // Get updated state
                val state = ProviderState(
                    customModes = modeManager.getAllCustomModes(),
                    mode = slug
                )

                // Post state to webview
                postMessageToWebview(
                    mapOf("type" to "state", "state" to state)
                )
            } catch (e: Exception) {
            }
        }
    }

    private fun handleOpenCustomModesSettings(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        // Opening the global mode settings runs in a separate coroutine and sends no reply to the
        // webview.
        launchInIOScope {
            modeManager.openGlobalModeSettings()
        }
    }

    private fun handleCheckRulesDirectory(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {

        val slug = msgJsonObject.get("slug")

        if (slug != null && !slug.isJsonNull) {
            val slugText = slug.asString ?: return
            // The Boolean from the mode manager is returned together with the slug, so the reply
            // can be matched to the mode that was checked.
            val result = modeManager.checkRulesDirectoryHasContent(slugText)
            postMessageToWebview(
                mapOf(
                    "type" to "checkRulesDirectoryResult",
                    "slug" to slugText,
                    "hasContent" to result
                )
            )
        }
    }

    //#endregion

    //#region Plan/Act模式处理 开始

    private fun handleMode(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        // Builds a ChatSettings from the mode text alone, so the other settings take their
        // defaults. No chat content is passed, so a pending plan question that is answered by
        // switching to act gets the fixed PLAN_MODE_TOGGLE_RESPONSE text.
        val text = msgJsonObject.get("text")
        if (text != null && !text.isJsonNull) {
            val mode = text.asString ?: return
            launchInIOScope {
                togglePlanActModeWithChatSettings(
                    ChatSettings(
                        mode
                    ), null, browser
                )
            }
        }
    }

    //#endregion Plan/Act模式处理 结束

    private fun handleEnhancePrompt(
        composerMessage: ComposerMessage,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        // Reads the typed ComposerMessage text rather than the raw JSON.
        val text = composerMessage.text
        // Blank text gets an enhancedPrompt reply without a text field, and no enhancement call is
        // made.
        if (text.isNullOrBlank()) {
            logger.warn("Enhance prompt called with empty text")
            postMessageToWebview(mapOf("type" to "enhancedPrompt"))
            return
        }

        launchInIOScope {
            try {
                logger.info("Enhancing prompt (stream): ${text.take(50)}...")
                // Looks up the current composer without creating one, unlike the composer
                // property. null is passed when no task is current or the id is unmapped.
                val currentComposer = taskId?.let { composerMap[it] }

                // Use streaming callbacks
                val callbacks = EnhancePromptCallbacks(this@ComposerProvider)

                // Results reach the webview through EnhancePromptCallbacks bound to this provider,
                // not through a return value.
                MessageEnhancer.enhanceMessage(
                    text = text,
                    currentComposer = currentComposer,
                    callbacks = callbacks
                )
            } catch (e: Exception) {
                // On failure the webview gets an empty enhancedPrompt reply, and an error
                // notification is shown in the project through the EDT.
                logger.error("Error in handleEnhancePrompt", e)
                postMessageToWebview(mapOf("type" to "enhancedPrompt"))

                com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater {
                    com.intellij.notification.NotificationGroupManager.getInstance()
                        .getNotificationGroup("CodeRider-Kilo")
                        .createNotification(
                            "Failed to enhance prompt",
                            e.message ?: "An unexpected error occurred",
                            com.intellij.notification.NotificationType.ERROR
                        )
                        .notify(project)
                }
            }
        }
    }

    private fun handleApiConfiguration(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        // No-op.
    }
    
    private fun handleUpdateTodoList(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        val payload = msgJsonObject["payload"]?.asJsonObject
        val todosMsgElement = payload?.get("todos") ?: msgJsonObject["todos"]
        if (todosMsgElement == null || !todosMsgElement.isJsonArray) {
            logger.warn("updateTodoList: missing or invalid todos array")
            return
        }
        val arr = todosMsgElement.asJsonArray
        val newTodos = mutableListOf<TodoItem>()
        // Objects become items whose id is a new UUID when blank or missing, and whose content
        // comes from "content" or else "text", trimmed. Blank content drops the item, plain
        // strings become PENDING items, and other element kinds are skipped. For example, ["a",
        // {"text":" b ","done":true}, 3] yields "a" as pending and "b" with whatever status
        // mapStatus returns.
        for (el in arr) {
            when {
                el.isJsonObject -> {
                    val obj = el.asJsonObject
                    val id = obj["id"]?.asString?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                    val content = (obj["content"]?.asString?.trim()
                        ?: obj["text"]?.asString?.trim()
                        ?: "")
                    if (content.isNotBlank()) {
                        val statusStr = obj["status"]?.asString
                        val doneBool = obj["done"]?.asBoolean
                        val inProgressBool = obj["in_progress"]?.asBoolean
                        // mapStatus picks the status from the status string and the done and
                        // in_progress flags.
                        val status = mapStatus(statusStr, doneBool, inProgressBool)
                        newTodos.add(TodoItem(id = id, content = content, status = status))
                    }
                }
                el.isJsonPrimitive && el.asJsonPrimitive.isString -> {
                    val content = el.asString.trim()
                    if (content.isNotEmpty()) {
                        newTodos.add(TodoItem(id = UUID.randomUUID().toString(), content = content, status = TodoItem.TodoStatus.PENDING))
                    }
                }
            }
        }
        try {
            // this.composer creates a composer when none is current, so the list always lands on
            // some task. The second line flags the list as changed by the user.
            this.composer.todoList = newTodos
            this.composer.todoListUserChanged = true
            // The full state is pushed in its own coroutine so the webview redraws with the new
            // list.
            launchInIOScope {
                postStateToWebview(browser)
            }
        } catch (t: Throwable) {
            logger.error("Failed to update todo list", t)
        }
    }
    
    private fun handleSaveApiConfiguration(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        val gson = Gson()
        // The name comes from "text". A missing name or apiConfiguration returns without any
        // reply.
        val name = msgJsonObject.get("text")?.asString ?: return
        val apiConfigurationJson = msgJsonObject.get("apiConfiguration") ?: return

        // Convert the webview JSON to ApiConfiguration
        val apiConfigJson = apiConfigurationJson.toString()
        val apiConfiguration = gson.fromJson(apiConfigJson, ApiConfiguration::class.java)
        // saveConfig returns the id of the stored config. Afterwards the config meta list is read
        // again and cached as JSON in ComposerConfiguration before state is pushed.
        val id = ProviderSettingsManager.getInstance().saveConfig(name, apiConfiguration!!)

        // refresh the stored config meta list
        val apiConfigMeta = ProviderSettingsManager.getInstance().getListConfig()
        ComposerConfiguration.getInstance().listApiConfigMetaJson = gson.toJson(apiConfigMeta)

        launchInIOScope {
            postStateToWebview(browser)
        }
        logger.info("Saved API configuration: $name (id: $id)")
    }
    
    private fun handleUpsertApiConfiguration(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ){
        // Upsert and save share one path, so an upsert with an existing name goes through
        // saveConfig just like a new one.
        handleSaveApiConfiguration(msgJsonObject,browser,requestId)
    }
    
    private fun handleLoadApiConfiguration(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        val name = msgJsonObject.get("text")?.asString ?: return
        // activateConfigByName reports whether activation worked. Only success pushes new state,
        // and a failure is logged without a reply.
        val success = ProviderSettingsManager.getInstance().activateConfigByName(name)

        if (success) {
            launchInIOScope {
                postStateToWebview(browser)
            }
            logger.info("Loaded API configuration: $name")
        } else {
            logger.warn("Failed to load API configuration: $name")
        }
    }
    
    private fun handleLoadApiConfigurationById(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        val id = msgJsonObject.get("text")?.asString ?: return
        // Same as loading by name, but the "text" field holds a config id.
        val success = ProviderSettingsManager.getInstance().activateConfigById(id)
        
        if (success) {
            launchInIOScope {
                postStateToWebview(browser)
            }
            logger.info("Loaded API configuration by ID: $id")
        } else {
            logger.warn("Failed to load API configuration by ID: $id")
        }
    }

    private fun handleDeleteApiConfiguration(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // The apply block runs only when "text" is present, and inside it this is the config name
        // string.
        msgJsonObject.get("text")?.asString?.apply {
            val result = ProviderSettingsManager.getInstance().deleteConfig(this)
            if (result) {
                launchInIOScope { postStateToWebview(browser) }
                logger.info("Deleted API configuration: $this")
            } else {
                logger.warn("Failed to delete API configuration: $this")
            }
        }
    }

    private fun handleRenameApiConfiguration(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        var gson = Gson()
        // Needs values.oldName, values.newName and a top-level apiConfiguration. The returns
        // inside run leave the whole handler, so any missing piece ends it silently.
        msgJsonObject.get("values")?.asJsonObject?.run {
            val oldName = get("oldName")?.asString ?: return
            val newName = get("newName")?.asString ?: return
            msgJsonObject.get("apiConfiguration")?.toString()?.apply {
                val apiConfiguration = gson.fromJson(this, ApiConfiguration::class.java)
                val result = ProviderSettingsManager.getInstance().renameConfig(oldName, newName, apiConfiguration)
                if (result) {
                    launchInIOScope { postStateToWebview(browser) }
                    logger.info("Renamed API configuration: $oldName -> $newName")
                } else {
                    logger.warn("Failed to rename API configuration: $oldName -> $newName")
                }
            }
        }
    }

    private fun handleGetListApiConfiguration(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Sent as a listApiConfig message rather than as a state update.
        val listConfig = ProviderSettingsManager.getInstance().getListConfig()
        postMessageToWebview(
            mapOf(
                "type" to "listApiConfig",
                "listApiConfig" to listConfig
            )
        )
    }

    /**
     * 处理通用指令设置
     */
    private fun handleCustomInstructions(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // A missing or JSON-null text clears the instructions to an empty string instead of
        // leaving the old value.
        val customInstructions = msgJsonObject.get("text")?.takeIf { !it.isJsonNull }?.asString ?: ""
        ComposerConfiguration.getInstance().state.customInstructions = customInstructions
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to ProviderState(customInstructions = customInstructions)
            )
        )
    }

    private fun handleWebviewDidLaunch(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // State and MCP server changes go out in a coroutine while the model list below is posted
        // right away, so the models message can arrive first.
        launchInIOScope {
            postStateToWebview(browser)
            mcpHub.notifyWebviewOfServerChanges()
        }
        handleRequestOpenRouterModels(browser)
    }

    private fun handleRequestOpenRouterModels(browser: JBCefBrowser) {
        // Models come from ModelsConfiguration, so no network request is made here.
        val models = readOpenRouterModels()
        postMessageToWebview(
            mapOf(
                "type" to "openRouterModels",
                "openRouterModels" to models
            )
        )
    }

    private suspend fun handleNewTask(msg: ComposerMessage, browser: JBCefBrowser, requestId: String) {
        // Sync the devflow configuration before starting the loom task
        coderiderClient.syncDevflowConfig()
        // The config sync above suspends until done, and only then does the message start the
        // current composer, which is created if none exists. A message without text starts
        // nothing, but usage is still tracked.
        msg.text?.apply {
            composer.initTaskWithMsg(this)
        }
        TrackService.commandUsage(
            ModelsConfiguration.getInstance().getCurrentLoomModel().key,
            CoderiderTrackClient.CommandType.loom_execution
        )
    }

    private fun handleAskResponse(msg: ComposerMessage, browser: JBCefBrowser, requestId: String) {
        // A message without askResponse is ignored. Text and images are passed on as they are,
        // possibly null.
        msg.askResponse?.apply {
            composer.handleWebviewAskResponse(this, msg.text, msg.images)
        }
    }

    private fun handleRunCommand(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val terminalService = project.service<TerminalService>()
        // The command text is HTML-unescaped first, and a null result skips launching the command.
        val command = msgJsonObject.get("text")?.asString.unescapeHtml()
        command?.apply {
            // this@apply is the unescaped command string; the command runs in its own coroutine
            // with the terminal service.
            launchInIOScope { HandleRunCommand(terminalService, this@ComposerProvider, this@apply).run() }
        }
    }

    private suspend fun handleClearTask(browser: JBCefBrowser) {
        // Clears the current task if one is mapped, and a failure is only logged. newComposer then
        // makes a fresh UUID current, so the clean state is posted for the new, empty task.
        taskId?.let { composerMap[it] }?.runCatching { clearTask(browser) }?.onFailure {
            logger.warn("Failed to clear current task before starting a new one", it)
        }
        newComposer()
        composer.postCleanStateToWebview()
    }

    /**
     * Posts the state of a just-cleared composer to the webview under that composer's task id.
     */
    private suspend fun Composer.postCleanStateToWebview() {
        // postCleanStateMessage is called on the composer with its own locked state, not on the
        // provider.
        postCleanStateMessage(getExtensionStateLocked())
    }

    private fun handleDidShowAnnouncement(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {

    }

    private fun handleSelectImages(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {

    }

    private fun handleExportCurrentTask(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {

    }

    private fun handleShowTaskWithId(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // The current id is set first, even if storage has no such task. The stored task, if
        // found, is then loaded into the current composer, which is created under that id when
        // missing, and the chatButtonClicked action is posted either way.
        val taskId = msgJsonObject.get("text")?.asString
        if (!taskId.isNullOrBlank()) {
            _taskId.set(taskId)
            ComposerTaskStorage.getInstance().getTask(taskId)?.apply {
                initClineWithHistoryItem(this, browser)
            }
        }
        postMessageToWebview(
            mapOf(
                "type" to "action",
                "action" to "chatButtonClicked"
            )
        )
    }

    private fun handleDeleteTaskWithId(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // A missing id becomes an empty string and is still passed on to the suspend overload.
        var taskId = msgJsonObject.get("text")?.asString ?: ""
        launchInIOScope { handleDeleteTaskWithId(taskId, browser, requestId) }
    }


    /**
     * Handle batch deletion of multiple tasks
     */
    private fun handleDeleteMultipleTasksWithIds(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        val idsJson = msgJsonObject.get("ids")

        if (idsJson == null || !idsJson.isJsonArray) {
            logger.warn("deleteMultipleTasksWithIds: missing or invalid 'ids' array")
            return
        }

        // Non-primitive and blank entries are dropped, while duplicates are kept. An empty result
        // returns without a coroutine.
        val ids =
            idsJson.asJsonArray
                .mapNotNull { element ->
                    if (element.isJsonPrimitive) element.asString else null
                }.filter { it.isNotBlank() }

        if (ids.isEmpty()) {
            return
        }

        launchInIOScope {
            try {
                logger.info("Batch deletion started: ${ids.size} tasks total")

                // Delete in batches of batchSize tasks, each batch in parallel
                val batchSize = 20
                var successCount = 0
                var failCount = 0

                // For example, 45 ids give the batches [0,20), [20,40) and [40,45). Deletions
                // inside a batch run in parallel, batches run one after another, and state is
                // posted after each batch.
                for (i in ids.indices step batchSize) {
                    val batch = ids.subList(i, minOf(i + batchSize, ids.size))
                    val deferredResults =
                        batch.map { id ->
                            ioCoroutineScope.async {
                                batchDeleteTaskWithId(id, browser)
                            }
                        }

                    // await holds the loop until every deletion in the batch has finished.
                    // batchDeleteTaskWithId returns true for a success, and the counts are only
                    // logged.
                    val batchResults = deferredResults.map { it.await() }
                    successCount += batchResults.count { it }
                    failCount += batchResults.count { !it }

                    // Push updated state to the webview after each batch
                    postStateToWebview(browser)
                }

                logger.info(
                    "Batch deletion completed: $successCount/${ids.size} tasks successful, $failCount tasks failed"
                )
            } catch (error: Exception) {
                logger.error("deleteMultipleTasksWithIds failed", error)
            }
        }
    }

    /**
     * Handle historyRequest message from webview
     * Processes task history requests with pagination, sorting, and filtering
     */
    private fun handleTaskHistoryRequest(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser?,
        requestId: String?
    ) {
        try {
            // A missing payload logs a warning and returns without any response.
            val payload = msgJsonObject["payload"]?.asJsonObject
            if (payload == null) {
                logger.warn("handleTaskHistoryRequest: missing payload")
                return
            }

            // Extract request parameters
            val request = TaskHistoryRequestPayload(
                requestId = payload["requestId"]?.asString ?: "",
                workspace = payload["workspace"]?.asString ?: "all",
                sort = payload["sort"]?.asString ?: "newest",
                favoritesOnly = payload["favoritesOnly"]?.asBoolean ?: false,
                pageIndex = payload["pageIndex"]?.asInt ?: 0,
                search = if (payload.has("search")) payload["search"]?.asString else null
            )

            // Get current workspace path
            val currentWorkspace = project.basePath ?: ""

            // Get all history items from storage
            val storage = ComposerTaskStorage.getInstance()
            val allItems = storage.historyItemList

            // Process request using utility class
            val response = TaskHistoryProcessor.processRequest(allItems, currentWorkspace, request)

            // Send response back to webview
            postMessageToWebview(
                mapOf(
                    "type" to "taskHistoryResponse",
                    "payload" to response
                )
            )
        } catch (error: Exception) {
            logger.error("Failed to handle task history request", error)
        }
    }

    /**
     * Handle toggleTaskFavorite message from webview
     */
    private fun handleToggleTaskFavorite(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        // A blank or missing id logs a warning and stops before the toggle coroutine.
        val taskId = msgJsonObject.get("text")?.asString

        if (taskId.isNullOrBlank()) {
            logger.warn("toggleTaskFavorite: missing taskId")
            return
        }

        launchInIOScope {
            toggleTaskFavorite(taskId, browser, requestId ?: "")
        }
    }

    /**
     * Handle exportTaskWithId message from webview
     */
    private fun handleExportTaskWithId(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        // A blank or missing id logs and stops; otherwise the export runs in the suspend overload.
        val taskId = msgJsonObject.get("text")?.asString

        if (taskId.isNullOrBlank()) {
            logger.warn("exportTaskWithId: missing taskId")
            return
        }

        launchInIOScope {
            handleExportTaskWithId(taskId, browser, requestId ?: "")
        }
    }

    /**
     * Handle resetState message from webview (no-op)
     */
    private fun handleResetState(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
    }

    /**
     * Handle requestOllamaModels message from webview (no-op)
     */
    private fun handleRequestOllamaModels(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
    }

    /**
     * Handle requestLmStudioModels message from webview (no-op)
     */
    private fun handleRequestLmStudioModels(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
    }

    /**
     * Handle openImage message from webview (no-op)
     */
    private fun handleOpenImage(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
    }

    /**
     * Handle openFile message from webview
     * Opens the given path through FileService, with optional OpenFileOptions from "values"
     */
    private suspend fun handleOpenFile(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        // A missing or unreadable "values" object yields null options through runCatching, and a
        // missing path becomes an empty string passed to FileService.
        val fileService = project.service<FileService>()
        val options =
            runCatching {
                msgJsonObject
                    .get("values")
                    ?.takeIf { !it.isJsonNull }
                    ?.let { Gson().fromJson(it, OpenFileOptions::class.java) }
            }.getOrNull()

        val text = msgJsonObject.get("text")?.asString ?: ""

        fileService.openFile(text, options)
    }

    /**
     * Handle openMention message from webview (no-op)
     */
    private fun handleOpenMention(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
    }

    // Read-only views of the current task id and composer; the JVM names keep them apart from
    // getTaskId() and getComposer().
    val taskId: String?
        @JvmName("currentTaskId") get() = _taskId.get()
    /**
     * Reading this property calls getComposer, so it creates and pushes a composer when none is
     * current; the taskId property above never creates anything.
     */
    val composer: Composer
        @JvmName("currentComposer") get() = getComposer()

    // Stops the running task and reloads it from the task history.
    private suspend fun handleCancelTask(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        withContext(Dispatchers.IO) {
            try {
                // The id of the composer being cancelled is kept, so its saved history item can be
                // loaded back after the stop.
                val task = composer.taskId
                try {
                    // An abort failure is logged, and the abandon flag and stopTask still run.
                    composer.abortTask()
                } catch (e: Exception) {
                    logger.error("Failed to abort task", e)
                }
                composer.abandoned = true
                composer.stopTask()

                // Waits 500 ms after stopping before reading storage. A null id looks up the empty
                // string, and a missing item loads nothing.
                delay(500)
                val currentTaskItem = ComposerTaskStorage.getInstance().getTask(task ?: "")
                initClineWithHistoryItem(currentTaskItem, browser)
            } catch (e: Exception) {
                logger.error("Error in handleCancelTask", e)
            }
        }
    }

    private fun handleRefreshOpenRouterModels(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }


    private fun handleRefreshOpenAiModels(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }

    private fun handleOpenMcpSettings(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String,
        projectLevel: Boolean = false
    ) {
        // projectLevel true selects the project-level MCP settings. Both openMcpProjectSettings
        // and openProjectMcpSettings are dispatched with it.
        launchInIOScope {
            handleOpenMcpSettings(msgJsonObject, projectLevel)
        }
    }

    private fun handleMcpRefresh(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Thin wrapper that moves the MCP refresh into its own coroutine so the dispatching
        // coroutine finishes at once.
        launchInIOScope { refreshMcpServer(msgJsonObject, browser, requestId) }
    }

    private fun handleToggleToolAlwaysAllow(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope { toggleToolAlwaysAllow(msgJsonObject, browser, requestId) }
    }

    private fun handleToggleToolEnabledForPrompt(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope { toggleToolEnabledForPrompt(msgJsonObject, browser, requestId) }
    }

    private fun handleMcpRefreshAll(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope { refreshAllMcpServers(msgJsonObject, browser, requestId) }
    }

    fun extractSlug(msg: JsonObject): String {
        // Reads mpItem.id. A missing object, a missing id or a value that is not a string all give
        // an empty string.
        return runCatching { msg.getAsJsonObject("mpItem")?.get("id")?.asString }.getOrNull()
            ?: ""
    }

    /**
     * Builds a failure reply of the given type with success false, the error text, the slug and
     * the requestId. The browser argument is not used; the stored browser is.
     */
    fun postErrorToWebview(browser: JBCefBrowser, requestId: String, type: String, slug: String, error: String) {
        postMessageToWebview(
            mapOf(
                "type" to type,
                "success" to false,
                "error" to error,
                "slug" to slug,
                "requestId" to requestId
            )
        )
    }

    private fun handleInstallMarketplaceItem(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Installation runs in a separate coroutine through installMarketplaceItem.
        launchInIOScope { installMarketplaceItem(msgJsonObject, browser, requestId) }
    }


    private fun handleRemoveInstalledMarketplaceItem(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        // Removal is handed to HandleRemoveInstalledMarketplaceItem, which receives this provider
        // for its replies.
        launchInIOScope { HandleRemoveInstalledMarketplaceItem(msgJsonObject, this@ComposerProvider, browser, requestId).run() }
    }


    private fun handleRestartMcpServer(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope { HandleRestartMcpServer(msgJsonObject, this@ComposerProvider, browser, requestId).run() }
    }

    private fun handleDeleteMcpServer(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope { deleteMcpServer(msgJsonObject, browser, requestId) }
    }

    private fun handleAutoApprovalSettings(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // The whole autoApprovalSettings object replaces the stored one, and the full state is
        // pushed afterwards instead of a single field.
        val gson = Gson()
        val settings = gson.fromJson(
            msgJsonObject.get("autoApprovalSettings").toString(),
            AutoApprovalSettings::class.java
        )
        ComposerConfiguration.getInstance().autoApprovalSettings = settings
        launchInIOScope {
            postStateToWebview(browser)
        }
    }

    private fun handleAlwaysAllowReadOnly(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // A missing "bool" leaves the setting unchanged and sends nothing. A present value is
        // stored and only that field is echoed back as a partial state, and the other allow
        // toggles below follow the same pattern.
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowReadOnly = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowReadOnly" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowWrite(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            // Same pattern as the read-only toggle: the value is stored only when "bool" is
            // present.
            ComposerConfiguration.getInstance().alwaysAllowWrite = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowWrite" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowExecute(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            // Stored in the shared ComposerConfiguration, so the value applies to every task, not
            // just the current one.
            ComposerConfiguration.getInstance().alwaysAllowExecute = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowExecute" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowBrowser(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowBrowser = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowBrowser" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowMcp(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowMcp = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowMcp" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowModeSwitch(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowModeSwitch = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowModeSwitch" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowSubtasks(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowSubtasks = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowSubtasks" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowUpdateTodoList(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowUpdateTodoList = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowUpdateTodoList" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysApproveResubmit(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysApproveResubmit = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysApproveResubmit" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowFollowupQuestions(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowFollowupQuestions = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowFollowupQuestions" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAllowedMaxRequests(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // A missing value stores null and echoes null, instead of skipping the update.
        val value = msgJsonObject.get("value")?.asInt
        ComposerConfiguration.getInstance().allowedMaxRequests = value
        postMessageToWebview(mapOf("type" to "state", "state" to mapOf("allowedMaxRequests" to value)))
    }

    private fun handleAllowedMaxCost(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Read as a Double, and a missing value stores and echoes null like allowedMaxRequests.
        val value = msgJsonObject.get("value")?.asDouble
        ComposerConfiguration.getInstance().allowedMaxCost = value
        postMessageToWebview(mapOf("type" to "state", "state" to mapOf("allowedMaxCost" to value)))
    }

    private fun handleAlwaysAllowReadOnlyOutsideWorkspace(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        // Unlike the earlier allow toggles, a missing bool is stored as false instead of being
        // skipped.
        val actualValue = msgJsonObject.get("bool")?.asBoolean ?: false
        ComposerConfiguration.getInstance().alwaysAllowReadOnlyOutsideWorkspace = actualValue
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("alwaysAllowReadOnlyOutsideWorkspace" to actualValue)
            )
        )
    }

    private fun handleAlwaysAllowWriteProtected(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // A missing bool is stored as false here too.
        val actualValue = msgJsonObject.get("bool")?.asBoolean ?: false
        ComposerConfiguration.getInstance().alwaysAllowWriteProtected = actualValue
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("alwaysAllowWriteProtected" to actualValue)
            )
        )
    }

    private fun handleAlwaysAllowWriteOutsideWorkspace(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        // Same false default when bool is missing, so an incomplete message turns the permission
        // off.
        val actualValue = msgJsonObject.get("bool")?.asBoolean ?: false
        ComposerConfiguration.getInstance().alwaysAllowWriteOutsideWorkspace = actualValue
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("alwaysAllowWriteOutsideWorkspace" to actualValue)
            )
        )
    }

    private fun handleAllowedCommands(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // The array is stored as JSON text in the configuration and parsed back into a string list
        // only for the reply. A missing array stores null, and a parse failure sends null while
        // the JSON text stays stored.
        val commands = msgJsonObject.get("commands")?.asJsonArray
        val commandsJson = commands?.toString()
        ComposerConfiguration.getInstance().allowedCommands = commandsJson
        val commandsList = commandsJson?.let {
            try {
                Gson().fromJson(it, Array<String>::class.java)?.toList()
            } catch (e: Exception) {
                null
            }
        }
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("allowedCommands" to commandsList)
            )
        )
    }

    private fun handleDeniedCommands(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Same storage and reply rules as allowedCommands, applied to the denied list.
        val commands = msgJsonObject.get("commands")?.asJsonArray
        val commandsJson = commands?.toString()
        ComposerConfiguration.getInstance().deniedCommands = commandsJson
        val commandsList = commandsJson?.let {
            try {
                Gson().fromJson(it, Array<String>::class.java)?.toList()
            } catch (e: Exception) {
                null
            }
        }
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("deniedCommands" to commandsList)
            )
        )
    }

    private fun handleFollowupAutoApproveTimeoutMs(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // A missing value stores and echoes null.
        val value = msgJsonObject.get("value")?.asInt
        ComposerConfiguration.getInstance().followupAutoApproveTimeoutMs = value
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("followupAutoApproveTimeoutMs" to value)
            )
        )
    }

    private fun handleRequestDelaySeconds(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // A missing value falls back to 5 seconds rather than null.
        val value = msgJsonObject.get("value")?.asInt ?: 5
        ComposerConfiguration.getInstance().requestDelaySeconds = value
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("requestDelaySeconds" to value)
            )
        )
    }

    private fun handleEnableCheckpoints(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Stored and echoed only when "bool" is present.
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().enableCheckpoints = bool
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("enableCheckpoints" to bool)
                )
            )
        }
    }

    private fun handleBrowserSettings(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Only logs at debug level; the settings are neither stored nor echoed.
        logger.debug("handleBrowserSettings called but not implemented")
    }

    private fun handleMaxOpenTabsContext(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Stored and echoed only when "value" is present and can be read as an Int.
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().maxOpenTabsContext = value
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("maxOpenTabsContext" to value)
                )
            )
        }
    }

    private fun handleMaxWorkspaceFiles(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Same skip-when-missing rule as the other numeric limits.
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().maxWorkspaceFiles = value
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("maxWorkspaceFiles" to value)
                )
            )
        }
    }

    private fun handleMaxReadFileLine(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Same rule: a missing value leaves the stored limit untouched.
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().maxReadFileLine = value
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("maxReadFileLine" to value)
                )
            )
        }
    }

    private fun handleMaxConcurrentFileReads(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Read as an Int; when it is missing, nothing is stored or echoed.
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().maxConcurrentFileReads = value
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("maxConcurrentFileReads" to value)
                )
            )
        }
    }

    private fun handleShowRooIgnoredFiles(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().showRooIgnoredFiles = bool
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("showRooIgnoredFiles" to bool)
                )
            )
        }
    }

    private fun handleAllowVeryLargeReads(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().allowVeryLargeReads = bool
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("allowVeryLargeReads" to bool)
                )
            )
        }
    }

    private fun handleIncludeDiagnosticMessages(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().includeDiagnosticMessages = bool
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("includeDiagnosticMessages" to bool)
                )
            )
        }
    }

    private fun handleMaxDiagnosticMessages(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().maxDiagnosticMessages = value
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("maxDiagnosticMessages" to value)
                )
            )
        }
    }

    private fun handleAutoCondenseContext(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().autoCondenseContext = bool
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("autoCondenseContext" to bool)
                )
            )
        }
    }

    private fun handleWriteDelayMs(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Read as a Long, because writeDelayMs is stored as a Long.
        msgJsonObject.get("value")?.asLong?.let { value ->
            ComposerConfiguration.getInstance().writeDelayMs = value
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("writeDelayMs" to value)
                )
            )
        }
    }

    private fun handleAutoCondenseContextPercent(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Stored and echoed only when "value" is present.
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().autoCondenseContextPercent = value
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("autoCondenseContextPercent" to value)
                )
            )
        }
    }

    private fun handleProfileThresholds(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Only logs at debug level; no thresholds are stored.
        logger.debug("handleProfileThresholds called but not fully implemented")
    }

    private fun handleAutoApprovalEnabled(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().autoApprovalEnabled = bool
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("autoApprovalEnabled" to bool)
                )
            )
        }
    }

    private fun handleShowTaskTimeline(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // A missing bool defaults to true instead of being skipped.
        val newValue = msgJsonObject.get("bool")?.asBoolean ?: true

        ComposerConfiguration.getInstance().showTaskTimeline = newValue

        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("showTaskTimeline" to newValue)
            )
        )

        // Keep the composer's chat settings in sync with the new value
        launchInIOScope {
            // This runs after the configuration and webview are updated, so the composer's
            // settings follow them. When chatSettings is null, copy is skipped and null is stored
            // back.
            val chatSettings = this@ComposerProvider.composer.chatSettings?.copy(showTaskTimeline = newValue)
            // Runs after the configuration and webview are updated. The composer property creates
            // a composer when none is current before its settings are updated.
            this@ComposerProvider.composer.chatSettings = chatSettings
        }
    }

    private fun handleShowAutoApproveMenu(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().showAutoApproveMenu = bool
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("showAutoApproveMenu" to bool)
                )
            )
        }
    }

    private fun handleTerminalOutputLineLimit(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().terminalOutputLineLimit = value
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("terminalOutputLineLimit" to value)
                )
            )
        }
    }

    private fun handleTerminalOutputCharacterLimit(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().terminalOutputCharacterLimit = value
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("terminalOutputCharacterLimit" to value)
                )
            )
        }
    }

    private fun handleTerminalCompressProgressBar(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().terminalCompressProgressBar = bool
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("terminalCompressProgressBar" to bool)
                )
            )
        }
    }

    private fun handleTerminalShellIntegrationDisabled(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // null when missing, and null is stored and echoed.
        val bool = msgJsonObject.get("bool")?.asBoolean
        ComposerConfiguration.getInstance().terminalShellIntegrationDisabled = bool
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("terminalShellIntegrationDisabled" to bool)
            )
        )
    }

    private fun handleTerminalShellIntegrationTimeout(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().terminalShellIntegrationTimeout = value
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("terminalShellIntegrationTimeout" to value)
                )
            )
        }
    }

    private fun handleTerminalCommandDelay(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // A missing value stores and echoes null.
        val value = msgJsonObject.get("value")?.asInt
        ComposerConfiguration.getInstance().terminalCommandDelay = value
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("terminalCommandDelay" to value)
            )
        )
    }

    private fun handleTerminalPowershellCounter(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // A missing bool stores and echoes null, the same as the other nullable terminal flags.
        val bool = msgJsonObject.get("bool")?.asBoolean
        ComposerConfiguration.getInstance().terminalPowershellCounter = bool
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("terminalPowershellCounter" to bool)
            )
        )
    }

    private fun handleTerminalZshClearEolMark(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Same nullable rule as the PowerShell counter flag.
        val bool = msgJsonObject.get("bool")?.asBoolean
        ComposerConfiguration.getInstance().terminalZshClearEolMark = bool
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("terminalZshClearEolMark" to bool)
            )
        )
    }

    private fun handleTerminalZshOhMy(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Unlike the nullable flags above, a missing bool here sends nothing.
        msgJsonObject.get("bool")?.asBoolean?.let { terminalZshOhMy ->
            ComposerConfiguration.getInstance().terminalZshOhMy = terminalZshOhMy

            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf(
                        "terminalZshOhMy" to terminalZshOhMy,
                    )
                )
            )
        }
    }

    private fun handleTerminalZshP10k(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.asBoolean?.let { terminalZshP10k ->
            ComposerConfiguration.getInstance().terminalZshP10k = terminalZshP10k

            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf(
                        "terminalZshP10k" to terminalZshP10k,
                    )
                )
            )
        }
    }

    private fun handleTerminalZdotdir(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.asBoolean?.let { terminalZdotdir ->
            ComposerConfiguration.getInstance().terminalZdotdir = terminalZdotdir

            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf(
                        "terminalZdotdir" to terminalZdotdir,
                    )
                )
            )
        }
    }

    private fun handleTerminalCommandApiConfigId(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // A missing text stores an empty string.
        val terminalCommandApiConfigId = msgJsonObject.get("text")?.asString ?: ""
        ComposerConfiguration.getInstance().terminalCommandApiConfigId = terminalCommandApiConfigId

        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf(
                    "terminalCommandApiConfigId" to terminalCommandApiConfigId,
                )
            )
        )
    }

    private fun handleSetReasoningBlockCollapsed(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.asBoolean?.let { reasoningBlockCollapsed ->
            ComposerConfiguration.getInstance().reasoningBlockCollapsed = reasoningBlockCollapsed

            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf(
                        "reasoningBlockCollapsed" to reasoningBlockCollapsed,
                    )
                )
            )
        }
    }

    private fun handleLanguage(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Sends two messages: languageChanged first, then a partial state with the language.
        msgJsonObject.get("text")?.asString?.let { language ->
            ComposerConfiguration.getInstance().language = language

            postMessageToWebview(
                mapOf(
                    "type" to "languageChanged",
                    "language" to language
                )
            )

            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf(
                        "language" to language
                    )
                )
            )
        }
    }

    private fun handleTogglePlanActMode(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val gson = Gson()
        // Both chatSettings and chatContent must be JSON objects. Gson maps them to typed values,
        // and the mode switch then runs in a coroutine.
        val chatSettingsJson = msgJsonObject.get("chatSettings").asJsonObject
        val chatContentJson = msgJsonObject.get("chatContent").asJsonObject
        
        val chatSettings = gson.fromJson(chatSettingsJson, ChatSettings::class.java)
        val chatContent = gson.fromJson(chatContentJson, ChatContent::class.java)
        
        launchInIOScope {
            this@ComposerProvider.togglePlanActModeWithChatSettings(chatSettings!!, chatContent, browser)
        }
    }

    private fun handleCheckpointDiff(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        try {
            val payload = msgJsonObject.get("payload")?.asJsonObject
            // payload.ts identifies the checkpoint, and without it the handler only logs.
            val tsLong = payload?.get("ts")?.asLong
            if (tsLong == null) {
                logger.warn("handleCheckpointDiff: missing or invalid payload.ts")
                return
            }

            // Presenting the diff is capped at presentDiffMaxTime, which is 5000 ms. On timeout
            // the composer's button is relinquished and an error dialog is shown on the EDT; other
            // exceptions are not caught inside this coroutine.
            ioCoroutineScope.launch {
                try {
                    withTimeout(presentDiffMaxTime) {
                        presentCheckpointDiff(tsLong)
                    }
                } catch (e: TimeoutCancellationException) {
                    composer.relinquishButton()
                    invokeLater {
                        Messages.showErrorDialog(
                            project,
                            getMessage("error.diff.timeout"),
                            getMessage("error.timeout")
                        )
                    }
                }
            }
        } catch (error: Exception) {
            logger.error("Failed to handle checkpoint diff", error)
        }
    }

    private fun handleCheckpointRestore(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        try {
            val payload = msgJsonObject.get("payload")?.asJsonObject
            val tsLong = payload?.get("ts")?.asLong
            val mode = payload?.get("mode")?.asString
            // Both ts and mode are required. The mode maps as preview to workspace and restore to
            // taskAndWorkspace, and any other mode logs a warning and returns.
            if (tsLong == null || mode == null) {
                logger.warn("handleCheckpointRestore: missing or invalid payload (ts=$tsLong, mode=$mode)")
                return
            }

            // Map the webview mode to the checkpoint restore type
            val restoreType: String = when (mode) {
                "preview" -> "workspace"
                "restore" -> "taskAndWorkspace"
                else -> {
                    logger.warn("handleCheckpointRestore: unknown mode '$mode'")
                    return
                }
            }

            // Runs on the dispatching coroutine against the current composer, which is created if
            // none is current.
            composer.restoreCheckpoint(tsLong, restoreType)
        } catch (error: Exception) {
            logger.error("Failed to handle checkpoint restore", error)
        }
    }

    private fun handleEditMessage(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope {
            handleEditMessage(
                msgJsonObject,
                browser
            )
        }
    }

    private fun handleTaskCompletionViewChanges(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // number is read as a string and passed on unchanged. The view runs under the same 5000 ms
        // cap and timeout handling as the checkpoint diff.
        val number = msgJsonObject.get("number")?.asString
        if (number != null) {
            ioCoroutineScope.launch {
                try {
                    withTimeout(presentDiffMaxTime) {
                        HandleTaskCompletionViewChanges(this@ComposerProvider, number).run()
                    }
                } catch (e: TimeoutCancellationException) {
                    composer.relinquishButton()
                    invokeLater {
                        Messages.showErrorDialog(
                            project,
                            getMessage("error.diff.timeout"),
                            getMessage("error.timeout")
                        )
                    }
                }
            }
        }
    }

    private fun handleOpenExtensionSettings(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {

    }

    private fun handleRequestVsCodeLmModels(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {

    }

    private fun handleToggleToolAutoApprove(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val serverName = msgJsonObject.get("serverName")?.asString
        // toolName here is an array, so several tools can be toggled in one call. serverName, the
        // tool names and autoApprove must all be present.
        val toolNames = msgJsonObject.get("toolName")?.asJsonArray?.map { it.asString }
        val autoApprove = msgJsonObject.get("autoApprove")?.asBoolean
        if (serverName != null && toolNames != null && autoApprove != null) {
            launchInIOScope {
                try {
                    mcpHub.toggleToolAutoApprove(serverName, toolNames, autoApprove)
                } catch (error: Exception) {
                    // The log wording differs for a single tool and for several tools.
                    logger.error(if (toolNames.size == 1) "Failed to toggle auto-approve for server $serverName with tool ${toolNames[0]}: ${error.message}" else "Failed to toggle auto-approve tools for server $serverName: ${error.message}")
                    handleError(browser, "toggleToolAutoApprove", requestId, null, error.message)
                }
            }
        }
    }


    private fun handleToggleMcpServer(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val serverName = msgJsonObject.get("serverName")?.asString
        val source = msgJsonObject.get("source")?.asString
        val disabled = msgJsonObject.get("disabled")?.asBoolean
        // serverName, disabled and source must all be present, otherwise nothing happens.
        if (serverName != null && disabled != null && source != null) {
            launchInIOScope {
                try {
                    mcpHub.toggleServerDisabled(serverName, disabled, source)
                } catch (e: Exception) {
                    logger.error("Failed to toggle MCP server $serverName", e)
                    handleError(browser, "toggleMcpServer", requestId, null, e.message)
                }
            }
        }
    }
    private fun handleGetLatestState(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }
    private fun handleAccountLoginClicked(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }
    private fun handleAccountLogoutClicked(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Delegates to logout with this project; nothing is posted to the webview.
        logout(project)
    }
    private fun handleSubscribeEmail(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }
    private fun handleFetchMcpMarketplace(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }
    private fun handleDownloadMcp(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val mcpId = msgJsonObject.get("mcpId")?.asString
        if (mcpId != null) {
            launchInIOScope {
                // Before MCP mode is set to full, a session in plan mode is switched to act with
                // default chat settings. That goes through togglePlanActModeWithChatSettings,
                // which can cancel the current task.
                val savedState = composer.getExtensionStateLocked()
                val currentMode = savedState.chatSettings.mode

                if (currentMode == "plan") {
                    val newChatSettings = ChatSettings(
                        mode = "act"
                    )
                    togglePlanActModeWithChatSettings(newChatSettings, null, browser)
                }

                val configuration = ComposerConfiguration.getInstance().state
                val currentMcpMode = configuration.mcpMode
                // mcpMode is only written when it differs from "full".
                if (currentMcpMode != "full") {
                    configuration.mcpMode = "full"
                }
            }
        }
    }
    private fun handleSilentlyRefreshMcpMarketplace(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }
    private fun handleFetchMarketplaceData(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope {
            try {
                // Items, organization MCPs, install metadata and errors go back in one
                // marketplaceData message. On an exception the same type is sent with empty lists,
                // empty metadata and the error text.
                val manager = project.service<MarketplaceManager>()
                val result = manager.getMarketplaceItems()
                val installedMetadata = manager.getInstallationMetadata()

                val responseMessage = ExtensionMessage(
                    type = ExtensionMessage.Type.marketplaceData,
                    marketplaceItems = result.marketplaceItems,
                    organizationMcps = result.organizationMcps,
                    marketplaceInstalledMetadata = installedMetadata,
                    errors = result.errors
                )
                sendToWebview(responseMessage)
                logger.info("Successfully fetched marketplace data: ${result.marketplaceItems.size} items, ${result.organizationMcps.size} org MCPs")
            } catch (e: Exception) {
                logger.error("Failed to fetch marketplace data", e)
                // Send error response
                val errorMessage = ExtensionMessage(
                    type = ExtensionMessage.Type.marketplaceData,
                    marketplaceItems = emptyList(),
                    organizationMcps = emptyList(),
                    marketplaceInstalledMetadata = MarketplaceInstalledMetadata(),
                    errors = listOf(e.message ?: "Unknown error")
                )
                sendToWebview(errorMessage)
            }
        }
    }

    /**
     * Turns a kotlinx JsonElement into plain Kotlin values. Strings stay strings, other primitives
     * try Boolean, then Long, then Double, and fall back to their raw text, and arrays and objects
     * become lists and maps recursively. For example, 3 gives 3L, 2.5 gives 2.5 and true gives
     * true.
     */
    private fun jsonElementToPlain(el: JsonElement): Any? = when (el) {
        is JsonNull -> null
        is JsonPrimitive -> {
            when {
                el.isString -> el.content
                else -> el.booleanOrNull ?: el.longOrNull ?: el.doubleOrNull ?: el.content
            }
        }

        is kotlinx.serialization.json.JsonArray -> el.map { jsonElementToPlain(it) }
        is kotlinx.serialization.json.JsonObject -> el.entries.associate { (k, v) -> k to jsonElementToPlain(v) }
        else -> null
    }

    /**
     * Handle searchCommits
     */
    private fun handleSearchCommits(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // A project without a base path returns with no reply. A missing query is passed on as an
        // empty string.
        val cwd = project.basePath ?: return
        try {
            val query = msgJsonObject["text"]?.asString ?: ""
            val commits = GitUtils.searchCommits(query, cwd)
            postMessageToWebview(
                mapOf(
                    "type" to "commitSearchResults",
                    "commits" to commits
                )
            )
        } catch (e: Exception) {
            logger.error("Error searching commits: ${e.message}", e)
        }
    }

    /**
     * Handle showMcpView
     */
    private fun handleShowMcpView(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Send action message back to webview to trigger MCP button click
        postMessageToWebview(
            mapOf(
                "type" to "action",
                "action" to "mcpButtonClicked"
            )
        )
    }

    private fun handleFetchLatestMcpServersFromHub(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope {
            mcpHub.sendLatestMcpServers()
        }
    }
    private fun handleModelConfig(browser: JBCefBrowser) {
    }

    private fun handleCoderiderAuth(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // loggedIn is sent as the literal true. The hosts and user id come from the stored
        // CockpitConfiguration state.
        val loggedIn = true;
        val coderiderConfig = CockpitConfiguration.getInstance().state;

        postMessageToWebview(
            mapOf(
                "type" to "coderiderAuth",
                "auth" to mapOf(
                    "loggedIn" to loggedIn,
                    "coderiderHost" to coderiderConfig.coderiderServerHost,
                    "gitlabHost" to coderiderConfig.gitlabHost,
                    "userId" to coderiderConfig.userId
                )
            )
        )
    }

    private fun handleAddRemoteServer(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        launchInIOScope { handleAddRemoteServer(msgJsonObject) }
    }

    /**
     * 处理复制文本的命令
     */
    private fun handleCopy(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        // The text is put on the IDE clipboard; no reply is sent.
        val text = msgJsonObject.get("text").asString ?: ""
        val selection = StringSelection(text)
        CopyPasteManager.getInstance().setContents(selection)
    }

    /**
     * 获取指定id的任务
     */
    private suspend fun getTaskWithId(id: String?, browser: JBCefBrowser): TaskInfo? {
        // A null id returns null. An id that storage no longer holds is removed from state, which
        // also pushes state to the webview, and null is returned.
        if (id == null) return null

        val info = ComposerTaskStorage.instance.getTask(id)
        return if (info != null) {
            info
        } else {
            deleteTaskFromState(id,browser)
            null
        }
    }

    /**
     * 根据任务信息初始化Cline
     */
    private fun initClineWithHistoryItem(taskInfo: TaskInfo?, browser: JBCefBrowser) {
        // The state is read even when taskInfo is null, but only a non-null task is loaded into
        // the current composer, which is created if missing.
        val state = getState(project)
        taskInfo?.also {
            getComposer().initWithTaskInfo(it, browser, state)
        }
    }

    /**
     * 读取OpenRouter模型
     */
    fun readOpenRouterModels(): Map<String, ModelInfo> {
        // 从ModelsConfiguration中读取模型信息
        val models = ModelsConfiguration.instance.getCodeModels()
        // Each model's output and input sizes come from its contextWindow map as strings, and
        // missing or non-numeric values become 0. For example, output "8192" with input "abc"
        // gives maxTokens 8192 and contextWindow 0.
        return models.mapValues { (_, value) ->
            val llmParam = value.getParams(false)
            val maxTokens= llmParam?.contextWindow?.get("output")?.toIntOrNull() ?: 0
            val contextWindow = llmParam?.contextWindow?.get("input")?.toIntOrNull() ?: 0
            ModelInfo(
                maxTokens = maxTokens,
                contextWindow = contextWindow
            )
        }
    }

    /**
     * 将状态发送到webview
     */
    suspend fun postStateToWebview(browser: JBCefBrowser) {
        // Sends the full state of the current composer, followed by a separate workspaceUpdated
        // message with the file paths. The browser argument is not used; the stored browser is.
        val state = getComposer().getExtensionStateLocked()
        postMessageToWebview(mapOf("type" to "state", "state" to state))
        postFilesToWebview()
    }

    /**
     * 将文件信息发送到webview
     */
    fun postFilesToWebview() {
        // A project without a base path sends an empty file list.
        val workSpaceFiles = project.basePath?.let { getFilePaths(project, it) } ?: emptyList()
        postMessageToWebview(mapOf("type" to "workspaceUpdated", "filePaths" to workSpaceFiles))
    }


    /**
     * 从状态中删除任务
     */
    private suspend fun deleteTaskFromState(id: String, browser: JBCefBrowser) {
        // 从ComposerTaskStorage中删除任务
        ComposerTaskStorage.instance.removeTask(id)
        // 将状态发送到webview
        postStateToWebview(browser)
    }

    /**
     * 切换计划/执行模式
     */
    suspend fun togglePlanActModeWithChatSettings(
        chatSettings: ChatSettings, chatContent: ChatContent? = null, browser: JBCefBrowser
    ) {
        val config = ComposerConfiguration.instance
        val state = config.getState()
        // The mode is saved to configuration and state is pushed first. After that, the current
        // composer takes the new settings and rebuilds its system prompt.
        val didSwitchToActMode = chatSettings.mode == "act"
        // Store mode
        state.mode = chatSettings.mode
        postStateToWebview(browser)
        getComposer().updateChatSettings(chatSettings)
        getComposer().refreshSystemPrompt()
        // Only a switch to act while a plan answer is pending counts as a reply: it sends an
        // invoke sendMessage with the chat content, or PLAN_MODE_TOGGLE_RESPONSE when there is
        // none. Any other switch, including one to plan, goes to cancelTask, which aborts and
        // reloads the current task.
        if (getComposer().isAwaitingPlanResponse && didSwitchToActMode) {
            getComposer().didRespondToPlanAskBySwitchingMode = true
            // Answer the pending plan ask with the given message and images
            sendToWebview(
                ExtensionMessage(
                    type = ExtensionMessage.Type.invoke,
                    invoke = ExtensionMessage.Invoke.sendMessage,
                    text = chatContent?.message ?: "PLAN_MODE_TOGGLE_RESPONSE",
                    images = chatContent?.images,
                )
            )
        } else {
            // otherwise abort the current task
            cancelTask(browser)
        }
    }

    /**
     * 发送消息
     */
    private fun sendToWebview(msg: ExtensionMessage) {
        // Uses the shared gson. The JSON is inlined into a window.postMessage call with target
        // origin "*", and nothing is sent when no browser is attached.
        val javascriptCode = "window.postMessage(${gson.toJson(msg)}, \"*\");"
        try {
            val cefBrowser = browser?.cefBrowser
            cefBrowser?.executeJavaScript(javascriptCode, "", 0)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * 发送到webview，使用任务id作为参数
     */
    fun sendToWebview(msg: ExtensionMessage, taskId: String) {
        // A message for a task that is no longer current is dropped silently.
        if (taskId == getTaskId()) {
            sendToWebview(msg)
        }
    }

    /**
     * 取消任务
     */
    internal suspend fun cancelTask(browser: JBCefBrowser) {
        // The id and history item are captured before aborting, so the same task can be reloaded
        // afterwards. An id that storage does not know is removed from state and yields null.
        val taskId = getComposer().taskId
        val task = getTaskWithId(taskId, browser)
        try {
            getComposer().abortTask()
        } catch (e: Exception) {
            logger.error("Failed to abort task", e)
        }
        try {
            // Polls every 100 ms for up to 3000 ms while the stream is live, has not finished
            // aborting and is not waiting for its first chunk. A timeout is only logged and the
            // reload goes ahead; for example, a stream that finishes aborting at 350 ms ends the
            // loop at the 400 ms check.
            withTimeout(3000) {
                while (getComposer().isStreaming && !getComposer().didFinishAbortingStream && !getComposer().isWaitingForFirstChunk) {
                    // 每100毫秒检查一次
                    delay(100)
                }
            }
        } catch (e: TimeoutCancellationException) {
            logger.error("Failed to abort task")
        }
        // Marks the composer abandoned, then loads the saved history item into the current
        // composer; a null item loads nothing.
        getComposer().abandoned = true
        initClineWithHistoryItem(task, browser)
    }



// The closing part of ComposerProvider: it handles file search
// results, posts messages to the webview, switches the chat mode, and defines
// the CreateTaskOptions and RooCodeSettings option holders.

    private fun handleSearchFiles(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // query defaults to empty and maxResults to 100.
        val query = msgJsonObject.get("query")?.asString ?: ""
        val maxResults = msgJsonObject.get("maxResults")?.asInt ?: 100

        launchInIOScope {
            try {
                val searchResults = searchFiles(project, query, maxResults)
                // Each result is normalised: trailing slashes are dropped, a leading slash is
                // added, the type is "folder" when the raw path ended with '/', and the label is
                // the last segment. For example, "src/main/" gives path "/src/main", type folder
                // and label "main".
                val formattedResults = searchResults.map { path ->
                    val normalizedPath = path.trimEnd('/') // 去除末尾的斜杠
                    val pathWithLeadingSlash = if (normalizedPath.startsWith('/')) normalizedPath else "/$normalizedPath"
                    mapOf(
                        "path" to pathWithLeadingSlash,
                        "type" to if (path.endsWith('/')) "folder" else "file",
                        "label" to normalizedPath.substringAfterLast('/')
                    )
                }
                // Results are posted only when a task is current, and the taskId overload drops
                // them if that task has changed by the time they are ready.
                taskId?.let {
                    postMessageToWebview(
                        mapOf(
                            "type" to "fileSearchResults",
                            "requestId" to requestId,
                            "results" to formattedResults,
                            "query" to query
                        ), it)
                }
            } catch (e: Exception) {
                logger.error("Error searching files: ${e.message}", e)
                handleError(browser, "searchFiles", requestId, null, e.message)
            }
        }
    }

    fun postMessageToWebview(msg: Any, taskId: String) {
        // Compares with the current id at call time, and a mismatch drops the message silently.
        if (taskId == this.taskId) {
            postMessageToWebview(msg)
        }
    }

    fun postMessageToWebview(msg: Any) {
        // Creates a new Gson for each call. With no browser attached the call does nothing, and an
        // IllegalStateException from executeJavaScript is printed, not rethrown.
        var gson = Gson()
        var js = "window.postMessage(${gson.toJson(msg)}, \"*\");"
        try {
            browser?.cefBrowser?.executeJavaScript(js, "", 0)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Holder for optional settings passed to createTask; every field is null by default.
     */
    data class RooCodeSettings(
        val apiConfiguration: ApiConfiguration? = null,
        val customInstructions: String? = null,
        val autoApprovalSettings: AutoApprovalSettings? = null,
        val browserSettings: BrowserSettings? = null
    )

    /**
     * Options for createTask. A non-null mode replaces the chat mode of the new task.
     */
    data class CreateTaskOptions(
        val mode: String? = null,
        val autoApprove: Boolean = false,
        val includeFileDetails: Boolean = true,
        val enableCheckpoints: Boolean = false,
        var initialTodos: List<TodoItem>? = listOf()
    )

    /**
     * Updates the current task only if it is mapped, without creating one, then sets the default
     * mode and pushes state when a browser is attached. Unlike the message handlers, failures here
     * are logged and rethrown to the caller.
     */
    suspend fun handleModeSwitch(newMode: String) {
        try {
            // Update the current task's mode if there is one
            taskId?.let { composerMap[it] }?.let { task ->
                val currentSettings = task.chatSettings ?: ChatSettings()
                // Only mode changes; the other chat settings of the task are kept.
                val updatedSettings = currentSettings.copy(mode = newMode)
                task.updateChatSettings(updatedSettings)
                logger.info("Task ${task.taskId} switched to mode: $newMode")
                task.refreshSystemPrompt()
            }

            // Update the default mode in configuration
            ComposerConfiguration.getInstance().state.apply {
                mode = newMode
            }

            // Notify webview of state change
            browser?.let { postStateToWebview(it) }
            logger.info("Successfully switched to mode: $newMode")
        } catch (e: Throwable) {
            logger.error("Failed to switch mode to $newMode", e)
            throw e
        }
    }

    fun isInComposerProvider(): Boolean {
        // Compares this instance's current id with the one held by the project's registered
        // ComposerProvider. When that service is this very instance, both ids match and the result
        // is true.
        val composerProvider = project.getService(ComposerProvider::class.java)
        return composerProvider.taskId == taskId
    }
}
