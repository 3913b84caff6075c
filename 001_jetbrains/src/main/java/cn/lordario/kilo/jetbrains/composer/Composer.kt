/*
 * Runs one agent task against a language model inside the IDE and keeps two parallel histories:
 * composerMessages, the message list shown in the webview and persisted through
 * ComposerTaskStorage, and memory, the plain-text conversation sent to the model. initTaskWithMsg
 * starts a fresh run and initWithTaskInfo resumes a stored one; both launch work on serviceScope
 * that ends in initiateTaskLoop. Each pass of recursivelyMakeClineRequests appends user content
 * plus environment details to memory and streams the reply through attemptApiRequestAsChunks and
 * handleApiChunk. The reply is parsed into text and tool blocks and presented one by one; tool
 * executors put their results into userMessageContent, which becomes the next request. say and ask
 * append to or merge into the last message, and a complete ask suspends until onAskResponse
 * answers it. pendingWait pauses the loop while a child task runs, and checkpoint hashes stored on
 * messages drive restoreCheckpoint and presentMultipleDiff.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.CommandState
import cn.lordario.kilo.jetbrains.common.ContentLengthExceededException
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.common.defaultModeSlug
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import cn.lordario.kilo.jetbrains.composer.config.ProviderSettingsManager
import cn.lordario.kilo.jetbrains.composer.context.SummarizeConversationContext
import cn.lordario.kilo.jetbrains.composer.context.summarizeConversation
import cn.lordario.kilo.jetbrains.composer.dto.AskResult
import cn.lordario.kilo.jetbrains.composer.dto.AssistantMessageContent
import cn.lordario.kilo.jetbrains.composer.dto.BrowserSettings
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.dto.ClineApiReqCancelReason
import cn.lordario.kilo.jetbrains.composer.dto.ClineApiReqInfo
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineConversationMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.dto.ContextCondense
import cn.lordario.kilo.jetbrains.composer.dto.ExtensionMessage
import cn.lordario.kilo.jetbrains.composer.dto.ExtensionState
import cn.lordario.kilo.jetbrains.composer.dto.HistoryItem
import cn.lordario.kilo.jetbrains.composer.dto.Options
import cn.lordario.kilo.jetbrains.composer.dto.Platform
import cn.lordario.kilo.jetbrains.composer.dto.TaskInfo
import cn.lordario.kilo.jetbrains.composer.dto.ToolProgressStatus
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.RooCodeEventName
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.composer.event.ToolUsage
import cn.lordario.kilo.jetbrains.composer.mcp.McpHub
import cn.lordario.kilo.jetbrains.composer.prompts.ComposerPromptResult
import cn.lordario.kilo.jetbrains.composer.prompts.ComposerPrompter
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.prompts.createProjectMemory
import cn.lordario.kilo.jetbrains.composer.prompts.getInitProjectMemoryCOTMessage
import cn.lordario.kilo.jetbrains.composer.prompts.getUpdateProjectMemoryCOTMessage
import cn.lordario.kilo.jetbrains.composer.service.CheckpointTracker
import cn.lordario.kilo.jetbrains.composer.service.FileDiff
import cn.lordario.kilo.jetbrains.composer.service.IdeaService
import cn.lordario.kilo.jetbrains.composer.service.TerminalService
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffViewProvider
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffVirtualFile
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffVirtualFileSystem
import cn.lordario.kilo.jetbrains.composer.service.diff.EditType
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.ToolInitializer
import cn.lordario.kilo.jetbrains.composer.tools.ToolName
import cn.lordario.kilo.jetbrains.composer.tools.ToolRegistry
import cn.lordario.kilo.jetbrains.composer.tools.todo.forgeTodoListReminderSection
import cn.lordario.kilo.jetbrains.composer.util.FileNode
import cn.lordario.kilo.jetbrains.composer.util.getDirTreeBFS
import cn.lordario.kilo.jetbrains.composer.util.getOpenTabs
import cn.lordario.kilo.jetbrains.composer.util.getVisibleFilePaths
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.config.UserMemoryStorage
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.services.TrackService
import cn.lordario.kilo.jetbrains.utils.ChatParameters
import cn.lordario.kilo.jetbrains.utils.getGitlabPath
import cn.lordario.kilo.jetbrains.utils.ioLaunchInScope
import com.google.gson.Gson
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.jcef.JBCefBrowser
import com.sina.weibo.agent.provider.LoggerAdapter
import java.io.File
import java.net.SocketException
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Timer
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.internal.http2.StreamResetException

/**
 * Holds the state of a single task. reset and initWithTaskInfo both put the per-run fields back to
 * their starting values.
 *
 * Runs one task: keeps its message list, merges partial say/ask updates into the last message, and
 * suspends asks until the webview answers.
 */
class Composer(
    val project: Project,
    val taskId: String,
    var childTaskId: String? = null,
    val instanceId: String? = null
) : EventEmitter<TaskEvent>() {
    val logger: Logger = Logger.getInstance("Composer")
    /**
     * Used only by loadContext, which appends its gathered terminal details to every request's
     * environment details.
     */
    val terminalService: TerminalService = project.service<TerminalService>()


    var isAwaitingPlanResponse = false;
    var didRespondToPlanAskBySwitchingMode = false;


    /**
     * The list is replaced rather than cleared by reset, startTask, initWithTaskInfo and
     * overwriteClineMessages, so a reference taken earlier keeps the old messages. The list's own
     * lock must be held while iterating it, as getExtensionStateLocked does.
     */
    var composerMessages: MutableList<ClineMessage> = Collections.synchronizedList(mutableListOf())
    var isWaitingForFirstChunk = false
    /**
     * Starts from the mode stored in ComposerConfiguration and is replaced by initWithTaskInfo and
     * updateChatSettings. Its mode selects the system prompt, the wording of the resumption
     * message, and the mode a parent task switches back to after a subtask.
     */
    var chatSettings: ChatSettings? = ChatSettings(
        mode = ComposerConfiguration.getInstance().state.mode
    )
    /**
     * These three only record the latest webview answer; the answer itself reaches the waiting ask
     * through pendingAsk.
     */
    private var askResponse: String? = null
    private var askResponseText: String? = null
    private var askResponseImages: List<String>? = null

    /**
     * Rebuilt from the whole reply text on every text chunk, so its blocks are replaced, not
     * appended; currentStreamingContentIndex points into it.
     */
    var assistantMessageContent = mutableListOf<AssistantMessageContent>()

    /**
     * Collects tool results, refusals and feedback while blocks are presented; after the reply
     * ends it is copied into the next stack item and then replaced with an empty list.
     */
    var userMessageContent = mutableListOf<ContentBlock>()

    /**
     * The request loop polls this every 100 ms after the stream ends; presentAssistantMessage sets
     * it once the last block has been handled, and handleApiChunk clears it when a new block
     * appears.
     */
    private var userMessageContentReady = false

    var didFinishAbortingStream = false
    private var checkpointTrackerErrorMessage: String? = null


    /**
     * This is a plain flag, not a mutex: a call that finds it set only marks
     * presentAssistantMessageHasPendingUpdates and returns, and the running call replays itself
     * afterwards.
     */
    private var presentAssistantMessageLocked = false // Lock to prevent race conditions
    private var presentAssistantMessageHasPendingUpdates = false
    /**
     * Advances only when the current block is complete or a tool was rejected or already used, so
     * a partial block is shown again on the next chunk.
     */
    private var currentStreamingContentIndex = 0
    private var didCompleteReadingStream = false
    /**
     * Once set, text blocks are no longer shown and later tool blocks get a skip note instead of
     * running; resetState clears it before each request.
     */
    var didRejectTool = false
    /**
     * Set by pushToolResult, so only one tool runs per reply; later tool blocks in the same reply
     * are refused by handleToolUseBlock.
     */
    @Volatile
    var didAlreadyUseTool = false
    @Volatile
    var isStreaming = false
    var isInitialized = false

    /**
     * Holds the whole reply received so far, not a delta; abortTask records it with an
     * interruption marker when the task is stopped mid-stream.
     */
    var assistantMessage = ""
    var reasoningMessage = ""
    /**
     * Both are stored in the HistoryItem on every save and their sum is passed to truncation and
     * condensing as the current context size.
     */
    var tokensIn = 0L
    var tokensOut = 0L

    var taskLabel: String? = null  // 子任务显示标签

    /**
     * Only one ask can wait at a time; a newer complete ask replaces this deferred, and a partial
     * ask sets it to null.
     */
    @Volatile
    private var pendingAsk: CompletableDeferred<AskResult>? = null

    // Completed when the child task hands control back to this task.
    @Volatile
    private var pendingWait: CompletableDeferred<Unit>? = null

    private val gson = Gson()

    /**
     * May be null; tool contexts, the resumption message and the cwd in the webview state then
     * fall back to an empty string or null.
     */
    private val rootPath = project.basePath

    @Volatile
    private var lastMessageTs = 0L

    /**
     * Checked at the top of each loop pass, in ask, handleApiChunk and presentAssistantMessage;
     * once true, ask and presentAssistantMessage throw IllegalStateException, which the request
     * loop treats as the end of the task.
     */
    @Volatile
    private var abort = false
    /**
     * When true, handleError drops errors instead of showing them and reporting them to the model.
     */
    @Volatile
    var abandoned = false
    /**
     * Raised each time a reply uses no tool; when it reaches consecutiveMistakeLimit the loop asks
     * the user and resets it. A limit of 0 or less turns the check off.
     */
    @Volatile
    var consecutiveMistakeCount: Int = 0
    @Volatile
    var consecutiveMistakeLimit: Int = 3
    @Volatile
    var consecutiveMistakeCountForApplyDiff: Map<String, Int> = mapOf()

    /**
     * Keyed by tool name; recordToolError creates an entry on first use and replaces it with a
     * copy whose failure count is one higher.
     */
    @Volatile
    var toolUsage: MutableMap<String, ToolUsage> = mutableMapOf()

    var checkpointServiceInitializing = false

    var enableBridge = true

    /**
     * Counts requests since the last reset; when it passes allowedMaxRequests the loop asks for
     * confirmation and starts again from 0.
     */
    @Volatile
    var consecutiveAutoApprovedRequestsCount: Int = 0

    /**
     * The model conversation as plain-text Message entries; a new task puts the system prompt at
     * index 0, and updateSystemPrompt rewrites every system entry in place.
     */
    private var memory: MutableList<Message> = Collections.synchronizedList(mutableListOf())

    /**
     * Set by refreshCommandState from the user's text, read by generateSystemPrompt, and consumed
     * once by forgeChatMessage, which puts it back to none.
     */
    private var commandState: CommandState = CommandState.none

    // 添加专用的协程作用域来管理异步操作的生命周期
    // Use SupervisorJob for child task management
    // Child task failures don't cancel parent task
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only the job launched by initTaskWithMsg is kept here; stopTask cancels it.
     */
    @Volatile
    private var taskJob: Job? = null

    /**
     * A project service; init(taskId) is called on every start, reset and resume, so it always
     * refers to this task.
     */
    internal var checkpointTracker = project.service<CheckpointTracker>()
    /**
     * Taken from a restored message in restoreCheckpoint and cleared when a subtask completes.
     */
    private var conversationHistoryDeletedRange: Pair<Int, Int>? = null

    /**
     * Each streaming request stores the LLM client's cancel handle here; cancelRequest calls it
     * once and clears it.
     */
    @Volatile
    var requestCancel: (() -> Unit)? = null

    val mcpHub: McpHub = project.service<McpHub>()

    var manualRules: MutableSet<String> = mutableSetOf()

    /**
     * Runs for every Composer created, before any tool block is looked up in ToolRegistry.
     */
    init {
        ToolInitializer.initializeTools(project)
    }

    /**
     * Signals carry no data and nothing is replayed; with 64 slots and DROP_OLDEST an emitter
     * never suspends, and the sampling collector only needs to see that a signal arrived.
     */
    private val stateUpdateFlow = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    @Volatile
    private var stateUpdateJob: Job? = null

    /**
     * Serializes getExtensionStateLocked so that concurrent state builds do not read and write the
     * settings at the same time.
     */
    private val stateMutex = Mutex()

    /**
     * Appended to memory after a failed or empty reply, so the last user entry is followed by an
     * assistant entry.
     */
    val failureMessage = ClineConversationMessage(
        "assistant", listOf(
            ContentBlock("text", text = "Failure: I did not provide a response.")
        )
    )

    var isFinished: Boolean = false



    /**
     * Read by awaitCompletion, which polls it; isFinished is set outside this class.
     */
    val isFinish: Boolean
        get() = isFinished

    var rootTask: Composer? = null
    var parentTask: Composer? = null
    var taskNumber: Int = 0
    var workspacePath: String? = null
    /**
     * Rendered into the environment details of every request by forgeTodoListReminderSection.
     */
    var todoList: List<TodoItem>? = null
    @Volatile
    var todoListUserChanged: Boolean = false

    // 暂停定时器
    var pauseInterval: Timer? = null

    // 全局API请求时间控制
    private var lastGlobalApiRequestTime: Long? = null

    // 检查点生成超时
    private val checkPointGenerateMaxTime = 5000L

    companion object {
        /**
         * The retry countdown in attemptApiRequestAsChunks uses the same cap, 300 seconds, as a
         * literal.
         */
        private const val MAX_EXPONENTIAL_BACKOFF_SECONDS = 300
        /**
         * A tag counts as a parameter only when its whole name is letters or underscores, so
         * closing tags, which start with '/', never match.
         */
        private val PARAM_TAG = Regex("[a-zA-Z_]+")
    }

    /**
     * 等待任务完成
     * @param timeoutMs 超时时间（毫秒），0表示不超时
     */
    suspend fun awaitCompletion(timeoutMs: Long = 0) {
        // The timed form wraps the untimed one, so withTimeout cancels the polling loop and throws
        // TimeoutCancellationException when time runs out. Polling every 100 ms means completion
        // is noticed up to 100 ms late.
        if (timeoutMs > 0) {
            withTimeout(timeoutMs) { awaitCompletion(0) }
        } else {
            // 轮询等待直到任务完成
            while (!this.isFinish) {
                delay(100)
            }
        }
    }


    fun reset() {
        this.askResponse = null
        this.composerMessages = Collections.synchronizedList(mutableListOf())
        this.askResponse = null
        this.askResponseText = null
        this.askResponseImages = null
        this.assistantMessageContent = mutableListOf()
        this.userMessageContent = mutableListOf()
        this.userMessageContentReady = false
        this.didFinishAbortingStream = false
        this.checkpointTrackerErrorMessage = null
        this.presentAssistantMessageLocked = false
        this.presentAssistantMessageHasPendingUpdates = false
        this.currentStreamingContentIndex = 0
        this.didCompleteReadingStream = false
        this.didRejectTool = false
        this.didAlreadyUseTool = false
        this.pendingAsk = null
        this.lastMessageTs = 0
        this.abort = false
        this.abandoned = false
        this.consecutiveMistakeCount = 0
        this.consecutiveAutoApprovedRequestsCount = 0
        this.taskJob = null
        this.memory = mutableListOf()
        this.commandState = CommandState.none
        this.checkpointTracker.init(taskId)
        this.isAwaitingPlanResponse = false
        this.didRespondToPlanAskBySwitchingMode = false
        this.manualRules = mutableSetOf()
        tokensIn = 0
        tokensOut = 0
    }

    /**
     * Takes over the stored message list itself (synchronizedList wraps it without copying) but
     * copies the API history. State is sent before resuming, and the resume runs on serviceScope,
     * so this returns at once while resumeTaskFromHistory suspends on its resume ask; failures
     * there are only logged.
     */
    fun initWithTaskInfo(taskInfo: TaskInfo, browser: JBCefBrowser, state: State) {
        this.askResponse = null
        val composerMessages = taskInfo.clineMessages ?: mutableListOf()
        this.composerMessages = Collections.synchronizedList(composerMessages)
        this.askResponse = null
        this.askResponseText = null
        this.askResponseImages = null
        this.assistantMessageContent = mutableListOf()
        this.userMessageContent = mutableListOf()
        this.userMessageContentReady = false
        this.didFinishAbortingStream = false
        this.checkpointTrackerErrorMessage = null
        this.presentAssistantMessageLocked = false
        this.presentAssistantMessageHasPendingUpdates = false
        this.currentStreamingContentIndex = 0
        this.didCompleteReadingStream = false
        this.didRejectTool = false
        this.didAlreadyUseTool = false
        this.pendingAsk = null
        this.lastMessageTs = 0
        this.abort = false
        this.abandoned = false
        this.consecutiveMistakeCount = 0
        this.consecutiveAutoApprovedRequestsCount = 0
        this.taskJob = null
        val memory = taskInfo.apiConversationHistory ?: mutableListOf()
        this.memory = memory.toMutableList()
        sendStateToWebview()
        this.checkpointTracker.init(taskId)
        this.chatSettings = state.chatSettings
        this.tokensIn = taskInfo.historyItem.tokensIn
        this.tokensOut = taskInfo.historyItem.tokensOut
        this.isAwaitingPlanResponse = false
        this.didRespondToPlanAskBySwitchingMode = false
        this.serviceScope.launch {
            try {
                resumeTaskFromHistory()
            } catch (ex: Throwable) {
                ex.printStackTrace()
                (logger as LoggerAdapter).info(ex.message)
            }
        }
        this.manualRules = mutableSetOf()
    }

    /**
     * A StreamResetException whose message mentions CANCEL is the normal result of cancelling a
     * stream and is not printed. requestCancel is cleared only when the call does not throw.
     */
    fun cancelRequest() {
        try {
            requestCancel?.invoke()
            requestCancel = null
        } catch (e: StreamResetException) {
            if (e.message?.contains("CANCEL") != true) {
                e.printStackTrace()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Closes a still-partial message so the webview stops showing it as streaming, records the
     * reply received so far in memory with an interruption marker, and writes the cancel reason
     * into the latest api_req_started message. Example: assistantMessage "Let me" with
     * user_cancelled records "Let me\n\n[Response interrupted by user]"; streaming_failed names
     * "API Error" instead.
     */
    fun abortStream(cancelReason: ClineApiReqCancelReason, streamingFailedMessage: String? = null, assistantMessage: String) {
        this.cancelRequest()
        val lastComposerMessage = this.composerMessages.lastOrNull()
        if (lastComposerMessage?.partial == true) {
            lastComposerMessage.partial = false
            (logger as LoggerAdapter).info("updating partial message $lastComposerMessage")
            this.saveClineMessages()
        }
        this.addToApiConversationHistory(
            ClineConversationMessage(
                role = "assistant",
                content = listOf(ContentBlock(text = assistantMessage + "\n\n[Response interrupted by ${if (cancelReason == ClineApiReqCancelReason.streaming_failed) "API Error" else "user"}]")),
            ),
        )
        this.updateApiReqMsg(cancelReason.toString(), streamingFailedMessage)
        this.saveClineMessages()
        this.didFinishAbortingStream = true
    }

    /**
     * Builds a fresh memory holding only the system prompt, then launches startTask and returns
     * without waiting. Errors inside the job are logged and not rethrown, and a cancel-type stream
     * reset is not logged at all.
     */
    suspend fun initTaskWithMsg(msg: String) {
        this.checkpointTracker.init(this.taskId)

        // 设置系统提示词
        val systemPrompt = generateSystemPrompt()
        this.memory = mutableListOf()
        this.memory.add(0, Message(role = Role.system, content = systemPrompt))
        this.abort = false
        this.isAwaitingPlanResponse = false
        this.abandoned = false
        this.taskJob = this.serviceScope.launch {
            try {
                this@Composer.startTask(msg)
            } catch (e: StreamResetException) {
                if (e.message?.contains("CANCEL") != true) {
                    logger.error("StreamResetException: ${e.message}", t = e)
                }
            } catch (e: CancellationException) {
                (logger as LoggerAdapter).info("Task was cancelled: ${e.message}")
            } catch (e: Exception) {
                logger.error("Error starting task: ${e.message}", t = e)
            }
        }
    }

    /**
     * Uses the current commandState and mode, so calling it after refreshCommandState or a mode
     * change yields a different prompt.
     */
    suspend fun generateSystemPrompt(): String {
        return ComposerPrompter.systemPrompt(
            project.basePath ?: "",
            false,
            mcpHub,
            BrowserSettings.DEFAULT,
            project,
            commandState,
            chatSettings?.mode,
        )
    }

    /**
     * Changes the content of existing system entries in place; when memory has no system entry
     * nothing changes.
     */
    fun updateSystemPrompt(systemPrompt: String) {
        this.memory.filter { it.role == Role.system }.forEach {
            it.content = systemPrompt
        }
    }

    /**
     * Always returns one text block holding the whole string, whatever markup it contains.
     */
    fun toContentBlockList(content: String): List<ContentBlock> {
        val contentBlock = ContentBlock(
            type = "text",
            text = content,
        )
        return listOf(contentBlock)
    }

    /**
     * Returns null when no task is stored under taskId or it has no API history.
     */
    fun getSavedApiConversationHistory(): List<Message>? {
        return taskId?.let { ComposerTaskStorage.getInstance().getTask(it)?.apiConversationHistory }
    }

    /**
     * @param sayType ClineSay 类型
     * @param text 消息内容
     * @param images 图片列表
     * @param partial 消息是否为部分可更新消息
     * @param progressStatus 消息工具进度状态
     * @param contextCondense 消息上下文截断
     */
    @Synchronized
    fun say(
        sayType: ClineSay = ClineSay.text,
        text: String? = null,
        images: List<String>? = null,
        partial: Boolean? = null,
        progressStatus: ToolProgressStatus? = null,
        contextCondense: ContextCondense? = null,
        options: Options = Options(),
        apiProtocol: String? = null,
    ) {
        // Merges into the last message only when partial is given and that message is a partial
        // say of the same type; otherwise a new message is appended. Example: say(text, "Hel",
        // partial = true) then say(text, "Hello", partial = true) update one message, say(text,
        // "Hello", partial = false) closes and saves it, and a later say with partial null always
        // appends. @Synchronized stops two callers from appending for the same partial.
        val lastMsg = composerMessages.lastOrNull()
        val isUpdatingPrevPartial = lastMsg?.partial == true &&
                lastMsg.type == "say" && lastMsg.say == sayType

        if (
            partial != null && lastMsg != null
        ) {
            if (isUpdatingPrevPartial) {
                // 正在更新之前部分消息
                lastMsg.text = text
                lastMsg.images = images
                lastMsg.partial = partial

                progressStatus?.let { lastMsg.progressStatus = it }
                contextCondense?.let { lastMsg.contextCondense = it }
                apiProtocol?.let { lastMsg.apiProtocol = it }
                // Only the final update writes storage, so a streamed message is saved once rather
                // than once per chunk; every update is still pushed to the webview.
                if (!partial) {
                    lastMessageTs = lastMsg.ts
                    saveClineMessages()
                }

                updateClineMessage(lastMsg)
            } else {
                // 发送新的部分消息
                sendSayMessage(
                    lastMsg,
                    sayType,
                    text,
                    images,
                    partial,
                    progressStatus,
                    contextCondense,
                    apiProtocol,
                )
            }
        } else {
            // 不可自身分消息，直接创建
            sendSayMessage(
                lastMsg,
                sayType,
                text,
                images,
                partial,
                progressStatus,
                contextCondense,
                apiProtocol,
            )
        }
    }

    /**
     * A partial ask shows or updates its message and then always throws IllegalStateException, so
     * a caller streaming an ask must catch it and will never get an answer. A complete ask,
     * partial false or null, shows or closes its message and suspends until onAskResponse
     * completes the deferred. An aborted task throws before anything is shown.
     */
    @Suppress("kotlin:S1481")
    suspend fun ask(
        askType: ClineAsk = ClineAsk.command,
        text: String? = null,
        partial: Boolean? = null,
        isProtected: Boolean? = null,
    ): AskResult {
        if (abort) {
            throw IllegalStateException("CodeRider-Kilo instance aborted")
        }

        val lastMsg = composerMessages.lastOrNull()
        val isUpdatingPreviousPartial =
            lastMsg?.partial == true && lastMsg.type == "ask" &&
                    lastMsg.ask == askType

        // 更新消息最后处理timestamp
        val ts = System.currentTimeMillis().also { lastMessageTs = it }
        // A waiting ask gets its deferred before the message is published, so an early answer is kept.
        if (partial != true) pendingAsk = CompletableDeferred()
        if (partial != null) {
            if (partial) {
                // 在有之前未完成的partial时...
                if (isUpdatingPreviousPartial && lastMsg != null) {
                    lastMsg.text = text
                    lastMsg.partial = true
                    isProtected?.let { lastMsg.isProtected = it }
                    updateClineMessage(lastMsg)
                    pendingAsk = null
                    // The throw tells the caller that a partial ask was only displayed; no answer
                    // will follow.
                    throw IllegalStateException("Current ask was ignored 1")
                }

                sendAskMessage(
                    lastMsg,
                    ts,
                    askType,
                    text,
                    partial,
                    isProtected,
                )
                pendingAsk = null
                throw IllegalStateException("Current ask was ignored 2")
            }
            // Before a final ask, zero token counts and cost are written into the latest
            // api_req_started message, which marks that request as settled.
            updateApiReqMsg()
            if (isUpdatingPreviousPartial && lastMsg != null) {
                // 之前已存在部分消息，其部分已变为最终形式，因此对其进行编辑
                lastMsg.text = text
                isProtected?.let { lastMsg.isProtected = it }
                lastMsg.partial = false
                // todo: 此类型每次有流式添加时同样需要更新消息
                saveClineMessages()
                updateClineMessage(lastMsg)
                return waitForAskResponse()
            } else {
                // 直接添加完整消息
                sendAskMessage(
                    lastMsg,
                    ts,
                    askType,
                    text,
                    partial,
                    isProtected,
                )
            }
        } else {
            sendAskMessage(
                lastMsg,
                ts,
                askType,
                text,
                partial,
                isProtected,
            )
        }
        return waitForAskResponse()
    }

    /**
     * Normally awaits the deferred that ask created before publishing its message, so an answer
     * that arrives early is not lost. The finally clears it, so an answer with no waiting ask is
     * dropped.
     */
    private suspend fun waitForAskResponse(): AskResult {
        val deferred = pendingAsk ?: CompletableDeferred<AskResult>()
        pendingAsk = deferred
        try {
            return deferred.await()
        } finally {
            pendingAsk = null
        }
    }

    /**
     * Does nothing when no ask is waiting, and a second answer to the same ask is ignored because
     * the deferred is already complete.
     */
    fun onAskResponse(
        response: String,
        text: String? = null,
        images: List<String>? = null
    ) {
        pendingAsk?.complete(AskResult(response, text, images))
    }

    /**
     * Returns Unit when a job existed and null when there was none or cancel failed. Cancelling
     * raises CancellationException inside the job, which initTaskWithMsg's launch catches and
     * logs.
     */
    fun stopTask(): Unit? {
        return runCatching {
            taskJob?.cancel().also {
                taskJob = null
            }
        }.getOrNull()
    }

    /**
     * Records the answer in the fields first and then releases any waiting ask.
     */
    fun handleWebviewAskResponse(
        askResponse: String,
        text: String? = null,
        images: List<String>? = null
    ) {
        this.askResponse = askResponse
        this.askResponseText = text
        this.askResponseImages = images
        onAskResponse(askResponse, text, images)
    }

    /**
     * The first say becomes message 0, whose text saveClineMessages uses as the task's title. The
     * task is wrapped in <task> tags because loadContext runs mention parsing only on text blocks
     * carrying such tags.
     */
    private suspend fun startTask(task: String, images: List<String>? = null) {
        // todo clear task state
        composerMessages = Collections.synchronizedList(mutableListOf())
        assistantMessageContent = mutableListOf()

        sendStateToWebview()

        // say writes to composerMessages(?) and sends a message to the webview
        say(ClineSay.text, task, images)
        val imageBlocks = ResponseUtil.imageBlocks(images ?: listOf())

        val userContent = mutableListOf(
            ContentBlock(
                type = "text",
                text = "<task>\n$task\n</task>",
            ),
            *imageBlocks.toTypedArray()
        )

        initiateTaskLoop(userContent, true)
    }

    /**
     * abort is set before abortStream so that the stream collector, ask and
     * presentAssistantMessage stop at their next check.
     */
    fun abortTask() {
        abort = true
        abortStream(
            cancelReason = ClineApiReqCancelReason.user_cancelled,
            streamingFailedMessage = null,
            assistantMessage = assistantMessage
        )
        requestCancel?.invoke()
    }

    /**
     * abortTask runs first so the running stream is stopped before reset replaces the lists it
     * writes to.
     */
    fun clearTask(browser: JBCefBrowser) {
        abortTask()
        reset()
    }

    /**
     * recursivelyMakeClineRequests returns true when the task ended (abort, cancel or error) and
     * false when a pass left nothing to send. In the false case the model is told no tool was used
     * and a mistake is counted before trying again. File details are included only in the first
     * round.
     */
    private suspend fun initiateTaskLoop(
        userContent: List<ContentBlock>,
        isNewTask: Boolean
    ) {
        var nextUserContent = userContent
        var includeFileDetails = true
        emit(RooCodeEventName.TaskStarted)

        while (!abort) {
            val didEndLoop =
                recursivelyMakeClineRequests(nextUserContent.toMutableList(), includeFileDetails)
            includeFileDetails = false

            if (didEndLoop) break
            else {
                // not sure how this should be structured langchain
                nextUserContent = mutableListOf(
                    ContentBlock(
                        type = "text",
                        text = ResponseUtil.noToolsUsed()
                    )
                )
                consecutiveMistakeCount++
            }
        }
    }

    /**
     * Trims trailing resume asks, drops an unfinished last request, then asks whether to resume.
     * The API history is cleaned so it can be continued, a [TASK RESUMPTION] note with the elapsed
     * time and any new user message is added, and the normal loop starts.
     */
    private suspend fun resumeTaskFromHistory() {
        val modifiedClineMessages = composerMessages.toMutableList()
        // Example: [say text, ask followup, ask resume_task] gives index 1, so the list is cut to
        // its first two messages; when every message is a resume ask nothing is cut.
        val lastRelevantMessageIndex = modifiedClineMessages.indexOfLast {
            it.ask != ClineAsk.resume_task && it.ask != ClineAsk.resume_completed_task
        }
        if (lastRelevantMessageIndex != -1) {
            while (modifiedClineMessages.size > lastRelevantMessageIndex + 1) {
                modifiedClineMessages.removeLast()
            }
        }
        val lastApiReqStartedIndex = modifiedClineMessages.indexOfLast {
            it.type == "say" && it.say == ClineSay.api_req_started
        }
        if (lastApiReqStartedIndex != -1) {
            val lastApiReqStarted = modifiedClineMessages[lastApiReqStartedIndex]
            val info = gson.fromJson(lastApiReqStarted.text, ClineApiReqInfo::class.java)
            // A request that never got token data still has the "{}" text, so both fields are null
            // and it is removed; one that reached updateApiReqMsg has cost 0, not null, and is
            // kept.
            if (info.cost == null && info.cancelReason == null) {
                modifiedClineMessages.removeAt(lastApiReqStartedIndex)
            }
        }
        overwriteClineMessages(modifiedClineMessages)

        val lastMessage = composerMessages.asReversed().firstOrNull {
                it.ask != ClineAsk.resume_task && it.ask != ClineAsk.resume_completed_task
            }
        // A task whose last real message was a completion result is offered as a completed task;
        // anything else is offered as an interrupted one.
        val askType = if (lastMessage?.ask == ClineAsk.completion_result)
            ClineAsk.resume_completed_task else ClineAsk.resume_task
        isInitialized = true

        val (response, text, images) = ask(askType)

        val newUserContent = mutableListOf<ContentBlock>()
        var responseText: String? = null
        // "messageResponse" means the user typed a new message with the resume; it is shown as
        // user feedback and added to the resumption text.
        if (response == "messageResponse") {
            if (lastMessage?.ask == ClineAsk.completion_result) {
                TrackService.commandUsage(ModelsConfiguration.getInstance().currentLoomModel.key, CoderiderTrackClient.CommandType.loom_execution)
            }
            say(ClineSay.user_feedback, text, images)
            responseText = text
        }

        val existingApiConversationHistory = getSavedApiConversationHistory()

        // process loaded Api messages
        var modifiedApiConversationHistory: List<Message>
        var modifiedOldUserContent: MutableList<ContentBlock>

        val apiConvHistory = existingApiConversationHistory ?: emptyList()

        // Throws when nothing is stored; the launch in initWithTaskInfo catches and logs it, so
        // the task is then not resumed.
        val lastMsg = apiConvHistory.lastOrNull()
            ?: throw IllegalStateException("Unexpected: No existing API conversation history")

        // A last assistant entry with tool use clears the whole history; without it the history is
        // kept as it is. A last user entry is taken out and re-sent merged with the resumption
        // text, unless the assistant entry before it used tools, in which case everything is
        // cleared.
        if (lastMsg.role == Role.assistant) {
            val content = toContentBlockList(lastMsg.content)
            val hasToolUse = content.any { it.type == "tool_use" }
            if (hasToolUse) {
                modifiedApiConversationHistory = emptyList()
                modifiedOldUserContent = mutableListOf()
            } else {
                modifiedApiConversationHistory = apiConvHistory
                modifiedOldUserContent = mutableListOf()
            }
        } else if (lastMsg.role == Role.user) {
            // getOrNull gives null when the history holds a single message, which takes the last
            // else branch.
            val previousAssistantMessage = apiConvHistory.getOrNull(apiConvHistory.size - 2)

            val existingUserContent = toContentBlockList(lastMsg.content)
            if (previousAssistantMessage != null && previousAssistantMessage.role == Role.assistant) {
                val assistantContent = toContentBlockList(previousAssistantMessage.content)
                val toolUseBlocks = assistantContent.filter { it.type == "tool_use" }
                if (toolUseBlocks.isEmpty()) {
                    modifiedApiConversationHistory = apiConvHistory.dropLast(1)
                    modifiedOldUserContent = existingUserContent.toMutableList()
                } else {
                    modifiedApiConversationHistory = emptyList()
                    modifiedOldUserContent = mutableListOf()
                }
            } else {
                modifiedApiConversationHistory = apiConvHistory.dropLast(1)
                modifiedOldUserContent = existingUserContent.toMutableList()
            }
        } else {
            throw IllegalStateException("Unexpected: Last message is not a user or assistant message")
        }

        newUserContent.addAll(modifiedOldUserContent)

        val lastClineMessage = composerMessages.lastOrNull()

        // Whole units only, since integer division truncates. Example: 125 minutes gives hours 2
        // and days 0, so "2 hours ago"; 90 seconds gives "1 minute ago"; under a minute gives
        // "just now".
        var agoText: String
        val lastTs = lastClineMessage?.ts ?: System.currentTimeMillis()
        val now = System.currentTimeMillis()
        val diff = now - lastTs
        val minutes = diff / (1000 * 60)
        val hours = minutes / 60
        val days = hours/24

        if (days > 0) {
            agoText = "$days day${if (days > 1) "s ago" else " ago"}"
        } else if (hours > 0) {
            agoText = "$hours hour${if (hours > 1) "s ago" else " ago"}"
        } else if (minutes > 0) {
            agoText = "$minutes minute${if (minutes > 1) "s ago" else " ago"}"
        } else {
            agoText = "just now"
        }

        // Within 30 seconds of the last message the extra note about reverted edits is added.
        val wasRecent = lastClineMessage?.ts != null && (now - lastClineMessage.ts) < 30_000

        val chatSettings = this.chatSettings
        val currentMode = chatSettings?.mode
        val cwd = rootPath ?: ""
        val planMode = currentMode == "plan"
        val taskResumptionMessage = if (planMode) {
            "This task was interrupted ${agoText}. The conversation may have been incomplete. Be aware that the project state may have changed since then. The current working directory is now '${cwd}'.\n\nNote: If you previously attempted a tool use that the user did not provide a result for, you should assume the tool use was not successful. However you are in PLAN MODE, so rather than continuing the task, you must respond to the user's message."
        } else {
            "This task was interrupted ${agoText}. It may or may not be complete, so please reassess the task context. Be aware that the project state may have changed since then. The current working directory is now '${cwd}'. If the task has not been completed, retry the last step before interruption and proceed with completing the task.\n\nNote: If you previously attempted a tool use that the user did not provide a result for, you should assume the tool use was not successful and assess whether you should retry. If the last tool was a browser_action, the browser has been closed and you must launch a new browser if needed."
        }
        val resumptionNote = if(wasRecent) "\n\nIMPORTANT: If the last tool use was a replace_in_file or write_to_file that was interrupted, the file was reverted back to its original state before the interrupted edit, and you do NOT need to re-read the file as you already have its up-to-date contents." else ""
        var userResponseMessage = ""
        // In plan mode with no new message the model is told to ask how to proceed; in other modes
        // nothing is added.
        if (!responseText.isNullOrEmpty()) {
            userResponseMessage = if (planMode)
                "New message to respond to with plan_mode_response tool (be sure to provide your response in the <response> parameter)" else "New instructions for task continuation"
            userResponseMessage = "\n\n${userResponseMessage}:\n<user_message>\n${responseText}\n</user_message>"
        } else {
            userResponseMessage = if (planMode)
                "(The user did not provide a new message. Consider asking them how they'd like you to proceed, or to switch to Act mode to continue with the task.)" else ""
        }

        newUserContent.add(
            ContentBlock(type = "text", text = "[TASK RESUMPTION] $taskResumptionMessage$resumptionNote$userResponseMessage")
        )

        // The history is replaced before the loop starts, so the first request appends the
        // resumption content to the cleaned history.
        overwriteApiConversationHistory(modifiedApiConversationHistory.toMutableList())

        initiateTaskLoop(newUserContent, false)
    }
    /**
     * Copies the given list, so later changes to a caller's subList view cannot alter
     * composerMessages, then saves.
     */
    private fun overwriteClineMessages(newMessages: List<ClineMessage>) {
        composerMessages =  Collections.synchronizedList(newMessages.toMutableList())
        saveClineMessages()
    }

    /**
     * Summarizes memory with the current model and a fresh system prompt. On error only an error
     * message is shown and memory stays as is; on success memory is replaced and a
     * condense_context message records the old total (tokensIn + tokensOut, e.g. 6000 + 2000 gives
     * 8000) and the new token count, 0 when unknown.
     */
    suspend fun condenseContext() {
        val currentConfig = ModelsConfiguration.getInstance().currentLoomModel

        val context = SummarizeConversationContext(
            memory, currentConfig.key, generateSystemPrompt(), taskId, tokensIn + tokensOut, true, null, currentConfig.key
        )
        val (messages, summary, newContextTokens, error) = summarizeConversation(context)

        if (error != null) {
            say(ClineSay.condense_context_error, error.message ?: getMessage("condense.failed"), null, false, options = Options(true))
        } else {
            overwriteApiConversationHistory(messages)
            val contextCondense = ContextCondense(
                0.0, (tokensIn + tokensOut).toInt(), (newContextTokens ?: 0), summary
            )
            say(
                ClineSay.condense_context, summary, null, false, null, contextCondense, options = Options(true)
            )
        }
    }

    // Streams the model response; failed requests are retried with a growing backoff count,
    // either automatically after a countdown or after the user confirms.
    fun attemptApiRequestAsChunks(conversation: List<Message>, backoffCount: Int = 0): Flow<ContentBlock> {
        // Read when the flow is built, so each retry, which calls this method again, reads the
        // model anew.
        val model = ModelsConfiguration.getInstance().currentLoomModel
        // Holds the truncated conversation so that retries reuse it
        var currentConversation = conversation

        return channelFlow<ContentBlock> {
            isWaitingForFirstChunk = true

            // Stored outside the flow so that a retry started from catch resends the truncated
            // list; backoffCount is passed on with each retry.
            currentConversation = ComposerPrompter.truncateConversationIfNeeded(
                conversation,
                model.key,
                tokensIn + tokensOut,
                "",
                taskId,
                backoffCount,
                this@Composer
            )
            // forgeChatMessage gets a copy, so the removeAt it may do never touches memory; no
            // stop words are sent.
            val llmMessages = ComposerPromptResult(forgeChatMessage(currentConversation.toMutableList()).toMutableList(), emptyList())
            val messages = llmMessages.messages
            val stopWords = llmMessages.stopWords

            val chatParameters = ChatParameters(
                messages = messages,
                temperature = model.getParams(false)?.temperature?.toDouble(),
                stop = stopWords,
                model = model.id,
                stream = true,
                taskId = taskId ?: UUID.randomUUID().toString(),
            )

            val firstResponseObserved = Ref.BooleanRef()
            // The callbacks get the producer scope to send chunks and the shared first-response
            // flag, and the returned handle is kept so cancelRequest can stop the request.
            requestCancel = ChatHandler.getLLMClient(model.key).chat(
                chatParameters,
                ComposerAttemptApiRequestAsChunksCallbacks(firstResponseObserved, this@Composer, this)
            )

            // Keeps the channel open until the callbacks close it, so the flow ends or fails only
            // when the response is done; stopping goes through requestCancel.
            awaitClose {
            }
        }.buffer(Channel.BUFFERED, BufferOverflow.DROP_OLDEST).catch { e ->
            when (e) {
                is ContentLengthExceededException -> {
                    // * 上下文溢出，截断部分上下文进行后重试
                    emitAll(attemptApiRequestAsChunks(currentConversation, backoffCount + 1))
                }
                // * 调用方手动中断的报错可以被忽略
                is SocketException if e.message?.contains("closed") == true -> {
                    // A closed socket is how a cancelled request ends; it is logged and the flow
                    // finishes normally.
                    logger.info(e)
                }
                is StreamResetException if e.message?.contains("CANCEL") == true -> {}
                else -> {
                    // 处理其他类型异常
                    val config = ComposerConfiguration.getInstance()
                    // The retry is automatic only when both auto approval and resubmit approval
                    // are on; otherwise the user is asked.
                    val autoApprovalEnabled = config.autoApprovalEnabled
                    val alwaysApproveResubmit = config.alwaysApproveResubmit

                    // * 删除上次未完成的 Message
                    val lastMessage = composerMessages.lastOrNull()
                    if (lastMessage?.partial == true) {
                        // The half-streamed message is removed so it does not stay on screen as
                        // partial.
                        composerMessages.removeAt(composerMessages.size - 1)
                    }
                    if (autoApprovalEnabled && alwaysApproveResubmit) {
                        // 计算指数退避延迟
                        val baseDelay = config.requestDelaySeconds.coerceAtLeast(1)
                        val exponentialDelay = ceil(baseDelay * 2.0.pow(backoffCount)).toInt()
                        val finalDelay = exponentialDelay.coerceAtMost(300)

                        // finalDelay 秒内倒计时重试
                        for (i in finalDelay downTo 1) {
                            // Each second updates the same partial retry message, since say merges
                            // a partial say of the same type into the last message.
                            this@Composer.say(
                                ClineSay.api_req_retry_delayed,
                                "${e.message ?: getMessage("composer.api.error")}\n\nRetry attempt ${backoffCount + 1}\nRetrying in $i seconds...",
                                partial = true
                            )
                            delay(1000L)
                        }
                        this@Composer.say(
                            ClineSay.api_req_retry_delayed,
                            "${e.message ?: getMessage("composer.api.error")}\n\nRetry attempt ${backoffCount + 1}\nRetrying now...",
                            partial = false
                        )
                        // The retry gets backoffCount + 1, so the next failure waits twice as
                        // long.
                        emitAll(attemptApiRequestAsChunks(currentConversation, backoffCount + 1))
                    } else {
                        // Only yesButtonClicked retries, with the same backoffCount; any other
                        // answer, an aborted ask, or a failing retry logs and rethrows the
                        // original error to the collector.
                        try {
                            // 询问用户是否重试
                            val (response) = this@Composer.ask(
                                ClineAsk.api_req_failed,
                                e.message ?: Gson().toJson(e),
                            )
                            if (response != "yesButtonClicked") {
                                throw e
                            }
                            this@Composer.say(ClineSay.api_req_retried)
                            emitAll(attemptApiRequestAsChunks(currentConversation, backoffCount))
                        } catch (ex: Exception) {
                            logger.info(ex)
                            throw e
                        }
                    }
                }
            }
        }
    }

    /**
     * For a project-memory command the extra guidance message goes before the last entry, the
     * newest user input, and the state returns to none so this happens once. Example: [system,
     * user1, assistant, user2] becomes [system, user1, assistant, guidance, user2].
     */
    private fun forgeChatMessage(memory: MutableList<Message>): List<Message> {
        return when (commandState) {
            CommandState.none -> memory
            CommandState.createProjectMemory -> {
                commandState = CommandState.none
                val lastInput = memory.removeAt(memory.size - 1)
                memory + getInitProjectMemoryCOTMessage() + lastInput
            }
            CommandState.updateProjectMemory -> {
                commandState = CommandState.none
                val lastInput = memory.removeAt(memory.size - 1)
                memory + getUpdateProjectMemoryCOTMessage() + lastInput
            }
        }
    }

    /**
     * Returns at once; the state is built on the IO scope under stateMutex and posted to the
     * webview on the Main dispatcher.
     */
    fun sendStateToWebview() {
        serviceScope.launch {

            val extensionState = getExtensionStateLocked()

            withContext(Dispatchers.Main) {
                val message = ExtensionMessage(
                    type = ExtensionMessage.Type.state,
                    state = extensionState
                )
                project.getService(ComposerProvider::class.java).sendToWebview(message, taskId)
            }
        }


    }

    /**
     * Builds the state the webview shows for this task, sent as {type:"state"}. Callers take turns,
     * because reading the settings may also store defaults. The history is sorted newest first.
     */
    suspend fun getExtensionStateLocked(): ExtensionState = stateMutex.withLock {
        // Part of the state comes from getState(project), the rest from ComposerConfiguration;
        // currentTaskItem is null while this task has no saved history entry.
        val state = getState(project)
        val config = ComposerConfiguration.getInstance()
        val taskHistory = (state.taskHistory ?: emptyList())
            .sortedWith(ComposerGetExtensionStateComparator())
            .toMutableList()
        // The copy is taken under the list's own lock, as iterating composerMessages requires.
        val clineMessages = synchronized(composerMessages) { composerMessages.toMutableList() }
        ExtensionState(
            version = PluginManagerCore.getPlugin(PluginId.getId("com.gitlab.coderider"))?.version ?: "unknown",
            apiConfiguration = state.apiConfiguration,
            customInstructions = state.customInstructions,
            customModePrompts = config.state.customModePrompts,
            currentTaskItem = taskHistory.firstOrNull { it.id == taskId },
            checkpointTrackerErrorMessage = checkpointTrackerErrorMessage,
            clineMessages = clineMessages,
            taskHistory = taskHistory,
            shouldShowAnnouncement = false,
            autoApprovalSettings = state.autoApprovalSettings,
            browserSettings = state.browserSettings,
            chatSettings = state.chatSettings,
            isLoggedIn = !CockpitConfiguration.getInstance().needLogin(),
            platform = currentPlatform(),
            userInfo = state.userInfo,
            mcpMarketplaceEnabled = state.mcpMarketplaceEnabled,
            mode = state.chatSettings.mode,
            showTaskTimeline = state.chatSettings.showTaskTimeline,
            customModes = state.customModes.toMutableList(),
            hasSystemPromptOverride = state.hasSystemPromptOverride,
            taskHistoryVersion = state.taskHistoryVersion,
            cwd = rootPath,
            autoApprovalEnabled = config.autoApprovalEnabled,
            alwaysAllowReadOnly = config.alwaysAllowReadOnly,
            alwaysAllowWrite = config.alwaysAllowWrite,
            alwaysAllowExecute = config.alwaysAllowExecute,
            alwaysAllowBrowser = config.alwaysAllowBrowser,
            alwaysAllowMcp = config.alwaysAllowMcp,
            alwaysAllowModeSwitch = config.alwaysAllowModeSwitch,
            alwaysAllowSubtasks = config.alwaysAllowSubtasks,
            alwaysAllowUpdateTodoList = config.alwaysAllowUpdateTodoList,
            alwaysAllowReadOnlyOutsideWorkspace = config.alwaysAllowReadOnlyOutsideWorkspace,
            alwaysAllowWriteProtected = config.alwaysAllowWriteProtected,
            alwaysAllowWriteOutsideWorkspace = config.alwaysAllowWriteOutsideWorkspace,
            showAutoApproveMenu = config.showAutoApproveMenu,
            currentApiConfigName = config.currentApiConfigName,
            listApiConfigMeta = ProviderSettingsManager.getInstance().getListConfig(),
            alwaysApproveResubmit = config.alwaysApproveResubmit,
            alwaysAllowFollowupQuestions = config.alwaysAllowFollowupQuestions,
            allowedMaxRequests = config.allowedMaxRequests,
            allowedMaxCost = config.allowedMaxCost,
            allowedCommands = commandList(config.allowedCommands),
            deniedCommands = commandList(config.deniedCommands),
            followupAutoApproveTimeoutMs = config.followupAutoApproveTimeoutMs,
            requestDelaySeconds = config.requestDelaySeconds,
            enableCheckpoints = config.enableCheckpoints,
            maxOpenTabsContext = config.maxOpenTabsContext,
            maxWorkspaceFiles = config.maxWorkspaceFiles,
            maxReadFileLine = config.maxReadFileLine,
            maxConcurrentFileReads = config.maxConcurrentFileReads,
            showRooIgnoredFiles = config.showRooIgnoredFiles,
            allowVeryLargeReads = config.allowVeryLargeReads,
            includeDiagnosticMessages = config.includeDiagnosticMessages,
            maxDiagnosticMessages = config.maxDiagnosticMessages,
            autoCondenseContext = config.autoCondenseContext,
            autoCondenseContextPercent = config.autoCondenseContextPercent,
            terminalOutputLineLimit = config.terminalOutputLineLimit,
            terminalOutputCharacterLimit = config.terminalOutputCharacterLimit,
            terminalCompressProgressBar = config.terminalCompressProgressBar,
            terminalShellIntegrationDisabled = config.terminalShellIntegrationDisabled,
            terminalShellIntegrationTimeout = config.terminalShellIntegrationTimeout,
            terminalCommandDelay = config.terminalCommandDelay,
            terminalPowershellCounter = config.terminalPowershellCounter,
            terminalZshClearEolMark = config.terminalZshClearEolMark,
            terminalZshOhMy = config.terminalZshOhMy,
            terminalZshP10k = config.terminalZshP10k,
            terminalZdotdir = config.terminalZdotdir,
            terminalCommandApiConfigId = config.terminalCommandApiConfigId,
            reasoningBlockCollapsed = config.reasoningBlockCollapsed,
            language = config.language,
        )
    }

    /**
     * The command lists are stored as JSON array text; unreadable text gives null.
     */
    private fun commandList(json: String?): MutableList<String>? =
        json?.let { runCatching { gson.fromJson(it, Array<String>::class.java)?.toMutableList() }.getOrNull() }

    /**
     * Maps os.name prefixes to platform names. Example: "Mac OS X" lowercased starts with "mac"
     * and gives darwin, "Windows 11" gives win32, and a missing property gives unknown.
     */
    private fun currentPlatform(): Platform {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            os.startsWith("windows") -> Platform.win32
            os.startsWith("mac") -> Platform.darwin
            os.startsWith("linux") -> Platform.linux
            os.startsWith("freebsd") -> Platform.freebsd
            os.startsWith("openbsd") -> Platform.openbsd
            os.startsWith("sunos") || os.startsWith("solaris") -> Platform.sunos
            os.startsWith("aix") -> Platform.aix
            else -> Platform.unknown
        }
    }

    /**
     * 确保状态更新收集协程已启动
     */
    private fun ensureStateDebounceCollector() {
        // 如果协程已经启动，直接返回
        if (stateUpdateJob?.isActive == true) return

        // sample(100) passes on at most the latest signal of each 100 ms window, so a burst of
        // signals causes one state send; a window without signals sends nothing.
        stateUpdateJob = serviceScope.launch {
            stateUpdateFlow
                .sample(100) // 在过去100毫秒内最多保留一个状态信号
                .collect { internalSendStateToWebview() }
        }
    }

    /**
     * 内部方法：实际执行状态更新
     * 注意：此方法必须在协程上下文中调用
     */
    internal suspend fun internalSendStateToWebview() {
        // Same work as sendStateToWebview, but the caller suspends until the message has been
        // posted.
        val extensionState = getExtensionStateLocked()

        withContext(Dispatchers.Main) {
            val message = ExtensionMessage(
                type = ExtensionMessage.Type.state,
                state = extensionState
            )
            project.getService(ComposerProvider::class.java).sendToWebview(message, taskId)
        }
    }

    /**
     * Builds a HistoryItem titled with the first message's text, stamped with the current time and
     * token counts and keeping the stored favourite flag, then updates or creates the stored
     * TaskInfo. Errors are logged and not thrown, so streaming code can call this freely; an empty
     * message list saves nothing.
     */
    private fun saveClineMessages() {
        try {
            // 检查 composerMessages 是否为空
            if (composerMessages.isEmpty()) {
                logger.info("Warning: No messages to save")
                return
            }

            // 获取第一条任务消息
            val taskMessage = composerMessages.firstOrNull()
                ?: run {
                    logger.info("Warning: First message is null")
                    return
                }


            // 使用第一条消息的文本创建 HistoryItem
            val safeHistoryItem = HistoryItem(
                (taskId ?: "unknown"),
                System.currentTimeMillis(),
                taskMessage.text ?: "",
                tokensIn,
                tokensOut,
                size = ComposerTaskStorage.instance.getTaskFileSize(taskId ?: "unknown"),
                isFavorited = ComposerTaskStorage.instance.getTask(taskId ?: "unknown")?.historyItem?.isFavorited ?: false
            )

            // 确保 taskId 不为 null
            val safeTaskId = taskId ?: UUID.randomUUID().toString()

            // 获取现有的 TaskInfo 或创建新的
            val existingTaskInfo = ComposerTaskStorage.instance.getTask(safeTaskId)
            val taskInfo = existingTaskInfo ?: TaskInfo(safeHistoryItem)

            // 更新 TaskInfo
            // TaskInfo 有 clineMessages 字段来存储消息
            // TaskInfo 有 apiConversationHistory 字段来存储对话历史
            if (existingTaskInfo != null) {
                // 如果已存在，更新现有的 TaskInfo
                existingTaskInfo.historyItem = safeHistoryItem
                // The live lists are stored, not copies.
                existingTaskInfo.clineMessages = composerMessages
                existingTaskInfo.apiConversationHistory = memory
                existingTaskInfo.model = ModelsConfiguration.instance.getCurrentLoomModel().key
            } else {
                // 如果不存在，创建新的 TaskInfo 并设置字段
                taskInfo.clineMessages = composerMessages
                taskInfo.apiConversationHistory = memory
                taskInfo.model = ModelsConfiguration.instance.getCurrentLoomModel().key
            }

            ComposerTaskStorage.instance.putTask(taskInfo)

        } catch (e: Exception) {
            e.printStackTrace()
            logger.info("Failed to save cline messages: $e")
        }
    }

    /**
     * The clock is 12-hour with AM/PM and zone name, followed by the zone id and the UTC offset; a
     * "Z" offset is written as "+00:00", so UTC shows as "UTC+00:00".
     */
    private fun getCurrentTimeString(): String {
        val now = ZonedDateTime.now()
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a z")
        val timezone = ZoneId.systemDefault()
        val timezoneOffset = now.offset.id.replace("Z", "+00:00") // 标准化偏移量格式

        return "${formatter.format(now)} ($timezone, UTC$timezoneOffset)"
    }


    /**
     * Every directory is walked, files are kept only when the ignore controller allows them, and
     * the tree is rendered with huffman(). A failure returns an error text instead of throwing, so
     * the environment details are still built.
     */
    private fun getProjectDirTree(rootPath: String): String {
        val ignoreController = project.service<ClineIgnoreController>()

        return try {
            // The filter is true for every directory and for any file the ignore controller allows.
            val rawTree: FileNode = getDirTreeBFS(
                File(rootPath),
                15000,
                { file ->
                    !file.isFile || ignoreController.validateAccess(file.absolutePath)
                }
            )

            return rawTree.huffman()

        } catch (e: Exception) {
            "(Error listing directory: ${e.message})"
        }
    }


    private suspend fun loadContext(
        project: Project,
        userContent: List<ContentBlock>,
        includeFileDetails: Boolean
    ): Pair<MutableList<ContentBlock>, String> {
        val userContent = userContent.map { block ->
            if (block.type == "text"){
                if(block.text != null){
                    // Only text the user wrote carries these tags, so tool output and environment
                    // text are never expanded.
                    if(block.text.contains("<feedback>")|| block.text.contains("<answer>") || block.text.contains("<task>") || block.text.contains("<user_message>")){
                        val parsedResult = ComposerPrompter.parseMentions(project, block.text)
                        val text = parsedResult.first
                        refreshCommandState(text)
                        block.copy(text = text, manualRuleList = parsedResult.second)
                    }else{
                        block
                    }
                }else {
                    block
                }
            }else {
                block
            }
        }.toMutableList()

        val details = buildString {
            append("<environment_details>").append('\n')
            append("# JetBrains Visible Files").append('\n')
            val visibleFiles = getVisibleFilePaths(project)

            val maxWorkspaceFiles = ComposerConfiguration.getInstance().maxWorkspaceFiles

            // Example: a limit of 50 with 80 visible files lists 50 and adds "(Showing 50 of 80
            // visible files)"; 0 or less lists all.
            val limitedFiles = if (maxWorkspaceFiles > 0) {
                visibleFiles.take(maxWorkspaceFiles)
            } else {
                visibleFiles
            }

            if (limitedFiles.isNotEmpty()) {
                append(limitedFiles.joinToString("\n")).append('\n')

                // If there are more files than the limit, add a message indicating how many more
                if (visibleFiles.size > limitedFiles.size) {
                    append("(Showing ${limitedFiles.size} of ${visibleFiles.size} visible files)").append('\n')
                }
            } else {
                append("(No visible files)").append('\n')
            }
            append('\n')

            append("# JetBrains Open Tabs").append('\n')
            val openTabs = getOpenTabs(project)

            // 在 JetBrains 插件中，这里我们通过 ComposerConfiguration 读取用户配置的限制数量。当 maxOpenTabsContext > 0 时，只处理前 N 个打开的标签；当配置项为 0 时，处理全部打开的标签
            val configuration = ComposerConfiguration.getInstance()
            val maxOpenTabsContext = configuration.maxOpenTabsContext
            val limitedTabs = if (maxOpenTabsContext > 0) {
                openTabs.take(maxOpenTabsContext)
            } else {
                openTabs
            }

            if (limitedTabs.isNotEmpty()) {
                append(limitedTabs.joinToString("\n")).append('\n')

                // If there are more tabs than the limit, add a message indicating how many more
                if (openTabs.size > limitedTabs.size) {
                    append("(Showing ${limitedTabs.size} of ${openTabs.size} open tabs)").append('\n')
                }
            } else {
                append("(No open tabs)").append('\n')
            }
            append('\n')

            append(terminalService.gatherTerminalDetails())

            append("# Current Time").append('\n')
            append(getCurrentTimeString()).append('\n')
            append('\n')

            val projectLabel = project.basePath ?: "(no project)"

            // The tree is added only on the first request of a start or resume and only when the
            // project has a base path.
            if (includeFileDetails && projectLabel != "(no project)") {
                append("# Current Working Directory (${projectLabel}) Files (in Huffman tree format)").append('\n')
                val huffmanTree = getProjectDirTree(projectLabel)
                append(huffmanTree).append('\n')
                append('\n')
                append("(File list truncated. Use list_files on specific subdirectories if you need to explore further.)").append('\n')
                append('\n')
            }

            append("# Current Mode").append('\n')
            // The mode text comes from the stored configuration, not from chatSettings.
            val mode = ComposerConfiguration.getInstance().getState().mode
            if(mode == "plan"){
                append("PLAN MODE").append('\n')
                append("In this mode you should focus on information gathering, asking questions, and architecting a solution. Once you have a plan, use the plan_mode_response tool to engage in a conversational back and forth with the user. Do not use the plan_mode_response tool until you've gathered all the information you need e.g. with read_file or ask_followup_question.").append('\n')
                append("(Remember: If it seems the user wants you to use tools only available in Act Mode, you should ask the user to \"toggle to Act mode\" (use those words) - they will have to manually do this themselves with the Plan/Act toggle button below. You do not have the ability to switch to Act Mode yourself, and must wait for the user to do it themselves once they are satisfied with the plan.)").append('\n')
                append("⚠️  DO NOT execute several steps in one API request.").append('\n')
            }else if(mode == "act"){
                append("ACT MODE").append('\n')
                append("⚠️  DO NOT execute several steps in one API request.").append('\n')
            }else if(mode == "workflow"){
                append("WORKFLOW MODE - STRICT EXECUTION REQUIRED").append('\n')
                append("⚠️  CRITICAL: You are in workflow mode and MUST follow the Development Workflow Configuration exactly.").append('\n')
                append("⚠️  DO NOT skip any steps, especially step 5 (分支管理).").append('\n')
                append("⚠️  DO NOT execute several steps in one API request.").append('\n')
                append("⚠️  You MUST ask the user about branch operations before making any code changes.").append('\n')
                append("⚠️  Failure to follow the workflow will result in task failure.").append('\n')
                val gitlabPath = getGitlabPath(project)
                if(gitlabPath != null){
                    append("⚠️ project_id: ${gitlabPath},DO NOT use other project_id.").append('\n')
                }
            } else {
                // Any other mode, such as a custom one, is written only as its slug.
                append("<slug>${mode}</slug>").append('\n')
            }
            append('\n')

            val todoListSection = forgeTodoListReminderSection(todoList)
            append(todoListSection)

            append('\n')
            append("</environment_details>").append('\n')
        }
        return userContent to details
    }


    /**
     * Acts only when memory is switched on and project memory is enabled. The create phrase is
     * checked first, so text with both commands creates; create also calls createProjectMemory at
     * once, while the state waits for forgeChatMessage on the next request.
     */
    private fun refreshCommandState(text: String) {
        val memoryOpen = CockpitConfiguration.getInstance().getState().memoryOpen

        if(memoryOpen && UserMemoryStorage.getInstance().userLoomProjectMemoryState()){
            if(text.contains("创建项目记忆") || text.contains("Initalize project memory")){
                this.commandState = CommandState.createProjectMemory
                createProjectMemory(project.basePath ?: "")
            }else if(text.contains("更新项目记忆") ||text.contains("update project memory")){
                this.commandState = CommandState.updateProjectMemory
            }
        }

    }

    /**
     * All blocks are flattened into one string joined by newlines; roles other than user and
     * assistant are logged but not added.
     */
    fun addToApiConversationHistory(message: ClineConversationMessage) {
        if(message.role == "user"){
            val memoryMessage = Message(
                role = Role.user,
                content = message.content.joinToString("\n") { userBlockText(it) }
            )
            memory.add(memoryMessage)
        }else if(message.role == "assistant"){
            val memoryMessage = Message(
                role = Role.assistant,
                content = message.content.joinToString("\n") { assistantBlockText(it) }
            )
            memory.add(memoryMessage)
        }
        logger.info("Added to history: ${message.role} -> ${message.content}")
    }

    /**
     * A text block gives its text (tool results carry it in content); any other block gives its
     * markdown form, since the history keeps plain text only.
     */
    private fun userBlockText(block: ContentBlock): String =
        if (block.type == "text") block.text ?: block.content.orEmpty() else formatContentBlockToMarkdown(block)

    /**
     * Like userBlockText, but reasoning is left out of the history.
     */
    private fun assistantBlockText(block: ContentBlock): String =
        if (block.type == "reasoning") "" else userBlockText(block)

    fun overwriteApiConversationHistory(newHistory: List<Message>){
        // Keeps a copy of the caller's list, so later additions to memory do not reach that list.
        this.memory = newHistory.toMutableList()
        // Saved at once, so the stored history matches memory immediately.
        saveClineMessages()
    }

    /**
     * The failure message keeps an assistant entry after the user entry that failed.
     */
    private fun handleRequestException(e: Exception){
        say(ClineSay.error, e.message, partial = false)
        addToApiConversationHistory(failureMessage)
        e.printStackTrace()
    }

    /**
     * Runs before each request so that parsing and presenting start from the first block with
     * empty results.
     */
    private fun resetState() {
        currentStreamingContentIndex = 0
        assistantMessageContent = mutableListOf()
        didCompleteReadingStream = false
        userMessageContent = mutableListOf()
        userMessageContentReady = false
        didRejectTool = false
        didAlreadyUseTool = false
        presentAssistantMessageLocked = false
        presentAssistantMessageHasPendingUpdates = false
    }

    /**
     * Returns at once when no child task is pending.
     */
    private suspend fun waitForSubtask() {
        pendingWait?.await()
    }


    /**
     * A stack with one item stands in for recursion: each pass pops the request, applies the
     * mistake and request limits, waits for a subtask, saves a checkpoint before the first
     * request, builds context, streams the reply, and pushes the tool results as the next item.
     * Returns true when the task ended and false when a pass left nothing to send.
     */
    private suspend fun recursivelyMakeClineRequests(
        userContentOrigin: MutableList<ContentBlock>,
        includeFileDetails: Boolean
    ): Boolean {
        class StackItem(val userContent: MutableList<ContentBlock>, val includeFileDetails: Boolean)

        // 使用堆栈模拟递归 (Use stack to simulate recursion)
        // Initialize stack with initial request, pop from the end like recursion's first call to become deepest
        val stack = mutableListOf<StackItem>(
            StackItem(userContentOrigin, includeFileDetails)
        )

        while (stack.isNotEmpty()) {
            val next = stack.removeAt(stack.size - 1)
            val userContent = next.userContent;
            val includeFileDetails = next.includeFileDetails;

            if (abort) throw IllegalStateException("CodeRider-Kilo instance aborted")

            /**
             * If the user replies with a message, its guidance and images join this request's
             * content; any answer resets the count.
             */
            if (this.consecutiveMistakeLimit > 0 && this.consecutiveMistakeCount >= this.consecutiveMistakeLimit) {
                val guidance = getMessage("mistake_limit_guidance")
                val (response, text, images) = ask(
                    ClineAsk.mistake_limit_reached, guidance, false
                )
                if (response == "messageResponse") {
                    userContent.add(ContentBlock(text = ResponseUtil.tooManyMistakes(text ?: "")))
                    userContent.addAll(ResponseUtil.imageBlocks(images ?: listOf()))
                    say(cn.lordario.kilo.jetbrains.composer.dto.ClineSay.user_feedback, text, images)
                }
                this@Composer.consecutiveMistakeCount = 0
            }
            /**
             * Example: with allowedMaxRequests 20, the 21st request asks for confirmation and the
             * count restarts at 0; null means no limit.
             */
            this.consecutiveAutoApprovedRequestsCount++
            val max = ComposerConfiguration.getInstance().allowedMaxRequests
            if (max != null) {
                if (this@Composer.consecutiveAutoApprovedRequestsCount > max) {
                    val count = max
                    val type = "requests"
                    val value = """{"count":$count,"type":"$type"}"""

                    this.ask(
                        cn.lordario.kilo.jetbrains.composer.dto.ClineAsk.auto_approval_max_req_reached, value
                    )
                    this.consecutiveAutoApprovedRequestsCount = 0
                }
            }
            /**
             * After the child task releases the wait, the mode is switched back when the child
             * left the configuration in a different mode, and the loop waits 500 ms after the
             * switch.
             */
            pendingWait?.let {
                logger.info("[subtasks] paused $taskId.$instanceId")

                waitForSubtask()
                logger.info("[subtasks] resumed $taskId.$instanceId")
                var currentMode = ComposerConfiguration.getInstance().state.mode ?: defaultModeSlug
                if (currentMode != chatSettings?.mode) {
                    val clineProvider = project.getService(ComposerProvider::class.java)

                    val mode = chatSettings?.mode ?: "code"
                    clineProvider.handleModeSwitch(mode)
                    delay(500)
                    logger.info("[subtasks] task $taskId.$instanceId has switched back to '${chatSettings?.mode}' from '${currentMode}")
                }
            }
            // Save a checkpoint before the first API request
            val isFirstApiRequest = composerMessages.none { it.say === ClineSay.api_req_started }
            /**
             * Only before the first request, so the first checkpoint shows the workspace before
             * any change.
             */
            if (isFirstApiRequest) {
                saveCheckpoint()
                saveClineMessages()
            }
            /**
             * "{}" is a placeholder that updateApiReqMsg fills with tokens and cost later.
             */
            say(cn.lordario.kilo.jetbrains.composer.dto.ClineSay.api_req_started, gson.toJson(mapOf<String, String?>()))

            // Load context and build system prompt
            val (processedUserContent, finalEnvironmentDetails) =
                loadContext(project, userContent, includeFileDetails)

            /**
             * Rules found in mentions accumulate over the whole run.
             */
            for (block in processedUserContent) {
                if (!block.manualRuleList.isNullOrEmpty()) {
                    this@Composer.manualRules.addAll(block.manualRuleList)
                }
            }

            // 在 processedUserContent 末尾添加 environment details
            // (Add environment details at the end of processedUserContent)

            this@Composer.refreshSystemPrompt()

            /**
             * The environment details go after the user's blocks. The system prompt is regenerated
             * after loadContext because refreshCommandState may have changed commandState, which
             * the prompt reads.
             */
            processedUserContent.add(ContentBlock(text = finalEnvironmentDetails))

            this.addToApiConversationHistory(
                ClineConversationMessage(
                    role = "user", content = processedUserContent
                )
            )
            var lastApiReqIndex =
                this.composerMessages.indexOfLast { it.say == cn.lordario.kilo.jetbrains.composer.dto.ClineSay.api_req_started }
            if (lastApiReqIndex != -1) this.composerMessages[lastApiReqIndex].text = gson.toJson(mapOf<String, String?>())

            this.saveClineMessages()
            this.sendStateToWebview()

            /**
             * The state is reset after the user entry is stored and before the stream, so chunks
             * of this reply start at block 0.
             */
            this.resetState()

            try {
                this.assistantMessage = "" // reset
                this.reasoningMessage = "" // reset
                this.isStreaming = true;
                // A cancel-type stream reset is how a user stop ends the stream and is not
                // reported.
                try {
                    // 执行流式处理并处理分块 (Execute streaming processing and handle chunks)
                    attemptApiRequestAsChunks(memory).collect(ComposerRecursivelyMakeClineRequestsCollector(this));
                } catch (ex: StreamResetException) {
                    if (ex.message?.contains("CANCEL") != true) {
                        handleRequestException(ex)
                    }

                }
                if (abort) {
                    return true
                }
                // Every block is marked complete so that presentAssistantMessage can move past the
                // last block and set userMessageContentReady.
                didCompleteReadingStream = true
                // set any blocks to be complete to allow `presentAssistantMessage` to finish and set userMessageContentReady to true
                val partialBlocks =
                    assistantMessageContent.filter { block -> block.partial }

                partialBlocks.forEach { it.partial = false }
                if (partialBlocks.isNotEmpty()) presentAssistantMessage()
                updateApiReqMsg()

                // The cumulative task totals are truncated to Int and written as a new
                // api_req_finished message for each request.
                createApiReqFinishedMessage(tokensIn.toInt(), tokensOut.toInt())

                saveClineMessages()
                sendStateToWebview()
                // An empty reply shows an error and records the failure message; with the stack
                // empty the loop then returns false, so initiateTaskLoop sends the no-tools notice
                // and counts a mistake.
                if (assistantMessage.isBlank()) {
                    this.say(
                        cn.lordario.kilo.jetbrains.composer.dto.ClineSay.error, getMessage("composer.api.error"), null, false,
                    )
                    this.addToApiConversationHistory(failureMessage)
                    continue
                }

                this.addToApiConversationHistory(
                    ClineConversationMessage(
                        role = "assistant",
                        content = listOf(ContentBlock(text = assistantMessage))
                    )
                )

                // waiting for updating presentAssistantMessage
                while (!userMessageContentReady) delay(100);

                // Reached only after the polling loop above has seen userMessageContentReady.
                val didToolUse = assistantMessageContent.any { block -> block.type == "tool_use" }

                // A reply without a tool gets the no-tools notice as its result and counts as a
                // mistake.
                if (!didToolUse) {
                    // normal request where tool use is required
                    userMessageContent.add(ContentBlock("text", ResponseUtil.noToolsUsed()))
                    this.consecutiveMistakeCount++
                }

                // With nothing to send the stack stays empty and the method returns false.
                if (userMessageContent.isEmpty()) {
                    continue
                }

                // 递归处理下一个请求 (Process next request recursively)
                val nextUserContent: MutableList<ContentBlock> = userMessageContent.toMutableList()

                this.userMessageContent = mutableListOf();
                // Later requests never carry the file tree again.
                stack.add(StackItem(nextUserContent, includeFileDetails = false))

                delay(0)
                // Continue to next iteration without recursive call
            } catch (ce: CancellationException) {
                this.isStreaming = false;
                return true
            } catch (ex: IllegalStateException) {
                this.isStreaming = false;
                return true
            } catch (ex: Exception) {
                this.handleRequestException(ex);
                this.isStreaming = false;
                return true;
            } finally {
                this.isStreaming = false;
            }
        }

        return false
    }

    /**
     * Reads the latest api_req_started text as JSON, overwrites the token and cost fields (zero by
     * default) and adds cancel details when given. Example: "{}" with cancelReason
     * "user_cancelled" becomes tokensIn, tokensOut, cacheWrites, cacheReads and cost all 0 plus
     * cancelReason. Without such a message nothing happens.
     */
    private fun updateApiReqMsg(
        cancelReason: String? = null, streamingFailedMessage: String? = null, inputTokens: Int = 0,
        outputTokens: Int = 0, cacheWriteTokens: Int = 0, cacheReadTokens: Int = 0, totalCost: Int = 0
    ) {
        val lastApiReqIndex = composerMessages.indexOfLast { it.say == ClineSay.api_req_started }
        if (lastApiReqIndex == -1) return

        val currentText = composerMessages[lastApiReqIndex].text ?: "{}"
        val currentJson = Gson().fromJson(currentText, Map::class.java).toMutableMap()

        // 更新 JSON 字段
        currentJson["tokensIn"] = inputTokens
        currentJson["tokensOut"] = outputTokens
        currentJson["cacheWrites"] = cacheWriteTokens
        currentJson["cacheReads"] = cacheReadTokens
        currentJson["cost"] = totalCost
        if (cancelReason != null) currentJson["cancelReason"] = cancelReason
        if (streamingFailedMessage != null) currentJson["streamingFailedMessage"] = streamingFailedMessage

        // 写回消息并更新 UI
        composerMessages[lastApiReqIndex].text = gson.toJson(currentJson)
        updateClineMessage(composerMessages[lastApiReqIndex])
    }

    /**
     * Each request gets its own finished message with the given counts; cost defaults to 0.0.
     */
    private fun createApiReqFinishedMessage(
        inputTokens: Int = 0, outputTokens: Int = 0,
        cacheWriteTokens: Int = 0, cacheReadTokens: Int = 0, totalCost: Double = 0.0
    ) {
        val finishData = mapOf(
            "tokensIn" to inputTokens,
            "tokensOut" to outputTokens,
            "cacheWrites" to cacheWriteTokens,
            "cacheReads" to cacheReadTokens,
            "cost" to totalCost
        )
        say(ClineSay.api_req_finished, gson.toJson(finishData), partial = false)
    }

    /**
     * Takes one streamed chunk. Text and reasoning chunks carry the whole reply so far, so each
     * replaces what was kept before. The text is parsed again into the blocks of
     * assistantMessageContent, which are then presented. Returns true when the request should be
     * cancelled, that is when the task was aborted.
     */
    suspend fun handleApiChunk(chunk: ContentBlock): Boolean {
        // A reasoning chunk updates one partial reasoning message. A text chunk first closes that
        // message if it is the last one, then reparses the whole reply and presents it.
        if (abort) return true
        when (chunk.type) {
            "reasoning" -> {
                reasoningMessage = chunk.summary ?: ""
                say(ClineSay.reasoning, reasoningMessage, partial = true)
            }
            "text" -> {
                // The reasoning message is closed once the answer starts.
                val lastMessage = composerMessages.lastOrNull()
                if (lastMessage?.partial == true && lastMessage.say == ClineSay.reasoning) {
                    say(ClineSay.reasoning, reasoningMessage, partial = false)
                }
                assistantMessage = chunk.text ?: ""
                val previousSize = assistantMessageContent.size
                assistantMessageContent = parseAssistantMessage(assistantMessage)
                // A block that has not been presented yet holds back the next request.
                if (assistantMessageContent.size > previousSize) {
                    userMessageContentReady = false
                }
                presentAssistantMessage()
            }
        }
        return abort
    }

    /**
     * Splits the reply into text blocks and tool-use blocks, in the form each tool description
     * gives the model: <tool_name><param>value</param>...</tool_name>. A tag opens a tool only when
     * its name is a known tool. The last block stays partial until its closing tag arrives, and a
     * parameter still streaming keeps the text received so far.
     */
    internal fun parseAssistantMessage(message: String): MutableList<AssistantMessageContent> {
        val blocks = mutableListOf<AssistantMessageContent>()
        val toolNames = ToolName.entries.map { it.toIdentifier() }.toSet()
        var textStart = 0
        var pos = 0
        var tool: AssistantMessageContent? = null
        // Example: "Ok <read_file><path>a.kt</path></read_file>" gives a text block "Ok" and a
        // complete read_file block with path "a.kt"; a tag outside a tool that is not a tool name,
        // such as <thinking>, stays in the text.
        while (pos < message.length) {
            val open = message.indexOf('<', pos)
            if (open == -1) break
            val close = message.indexOf('>', open)
            if (close == -1) break
            val tag = message.substring(open + 1, close)
            val current = tool
            if (current == null) {
                if (tag in toolNames) {
                    val text = message.substring(textStart, open).trim()
                    if (text.isNotEmpty()) blocks.add(AssistantMessageContent("text", content = text, partial = false))
                    tool = AssistantMessageContent("tool_use", name = tag, toolName = tag, params = mutableMapOf())
                    pos = close + 1
                } else {
                    pos = open + 1
                }
            } else if (tag == "/${current.name}") {
                current.partial = false
                blocks.add(current)
                tool = null
                pos = close + 1
                textStart = pos
            } else if (PARAM_TAG.matches(tag)) {
                val endTag = "</$tag>"
                val valueStart = close + 1
                // File content and diffs may contain their own closing tag, so for them the last
                // one before the tool's closing tag ends the value.
                val toolEnd = message.indexOf("</${current.name}>", valueStart)
                val last = if ((tag == "content" || tag == "diff") && toolEnd != -1) message.lastIndexOf(endTag, toolEnd) else -1
                val end = if (last >= valueStart) last else message.indexOf(endTag, valueStart)
                // An unclosed value keeps what has arrived, minus a partly received end tag:
                // "<path>src/a.k</pa" gives "src/a.k", and scanning stops.
                if (end == -1) {
                    current.params!![tag] = paramValue(tag, withoutPartialTag(message.substring(valueStart), endTag))
                    pos = message.length
                } else {
                    current.params!![tag] = paramValue(tag, message.substring(valueStart, end))
                    pos = end + endTag.length
                }
            } else {
                // Any other tag inside a tool is stepped over one character at a time.
                pos = open + 1
            }
        }
        val current = tool
        // An unclosed tool is added as it stands, still partial; otherwise the trailing text
        // becomes the last block.
        if (current != null) {
            blocks.add(current)
        } else {
            val text = withoutPartialToolTag(message.substring(textStart), toolNames).trim()
            if (text.isNotEmpty()) blocks.add(AssistantMessageContent("text", content = text))
        }
        return blocks
    }

    /**
     * Cuts a tool tag that has only partly arrived at the end, e.g. "Reading it.\n<read_fi", so no
     * text block is opened for what is about to become a tool block.
     */
    private fun withoutPartialToolTag(text: String, toolNames: Set<String>): String {
        val open = text.lastIndexOf('<')
        // When the last '<' already has a '>' after it, the tag is complete and the text is kept
        // whole.
        if (open == -1 || text.indexOf('>', open) != -1) return text
        val name = text.substring(open + 1)
        // "<read_fi" is cut because read_file starts with "read_fi"; a lone "<" is cut as well,
        // since every name starts with the empty string, while "<xyz" is kept when no tool name
        // starts with "xyz".
        return if (toolNames.any { it.startsWith(name) }) text.substring(0, open) else text
    }

    /**
     * File content and diffs lose only the line break after the opening tag and before the closing
     * one; other values are trimmed.
     */
    private fun paramValue(tag: String, value: String): String =
        if (tag == "content" || tag == "diff") value.removePrefix("\n").removeSuffix("\n") else value.trim()

    /**
     * Cuts a closing tag that has only partly arrived, e.g. "src/a.kt</pa" gives "src/a.kt".
     */
    private fun withoutPartialTag(value: String, endTag: String): String {
        // Longer prefixes are tried first. Example: with "</path>", "a.kt</pa" drops 4 characters
        // and "a.kt<" drops 1.
        for (length in endTag.length - 1 downTo 1) {
            if (value.endsWith(endTag.substring(0, length))) return value.dropLast(length)
        }
        return value
    }

    /**
     * Presents the block at currentStreamingContentIndex: text is shown, and a tool block, even a
     * partial one, goes to its executor. It moves to the next block when the current one is
     * complete or a tool was rejected or used, and replays itself when another call arrived
     * meanwhile.
     */
    suspend fun presentAssistantMessage() {
        if (abort) {
            throw IllegalStateException("CodeRider-Kilo instance aborted")
        }
        if (presentAssistantMessageLocked) {
            presentAssistantMessageHasPendingUpdates = true
            return
        }
        presentAssistantMessageLocked = true
        presentAssistantMessageHasPendingUpdates = false

        // 处理结束条件
        if (currentStreamingContentIndex >= assistantMessageContent.size) {
            // With no block left to present, the reply is ready only once the stream has finished.
            if (didCompleteReadingStream) userMessageContentReady = true
            presentAssistantMessageLocked = false
            return
        }
        if (currentStreamingContentIndex < 0) {
            logger.error("Invalid streaming content index: $currentStreamingContentIndex")
            presentAssistantMessageLocked = false
            return
        }

        var block = assistantMessageContent[currentStreamingContentIndex]
        when (block.type) {
            "text" -> handleTextBlock(block)
            "tool_use" -> handleToolUseBlock(block)
        }

        presentAssistantMessageLocked = false

        // 流控制：递归或 UI 更新
        if (!block.partial || didRejectTool || didAlreadyUseTool) {
            // Example: with blocks [text, tool, text], finishing the last text sets ready; the
            // index then passes the end, and later calls return through the end-of-blocks check.
            if (currentStreamingContentIndex == assistantMessageContent.lastIndex) {
                userMessageContentReady = true
            }
            currentStreamingContentIndex++
            if (currentStreamingContentIndex < assistantMessageContent.size) {
                presentAssistantMessage() // 递归处理下一块
                return
            }
        }
        // Replays once for chunks that arrived while this call ran, so the newest content is
        // shown.
        if (presentAssistantMessageHasPendingUpdates) {
            presentAssistantMessage() // 处理待处理更新
        }
    }

    /**
     * Strips thinking tags, a partly received tag at the end, and on a complete block a trailing
     * code-fence opener, then shows the text. Example: "Let me check <rea" shows "Let me check",
     * and a complete "Done\n```kotlin" shows "Done".
     */
    private fun handleTextBlock(block: AssistantMessageContent) {
        if (didRejectTool || didAlreadyUseTool) return
        var content = block.content ?: ""

        // 移除 <thinking> 标签
        content = content.replace(Regex("<thinking>\\s?"), "")
        content = content.replace(Regex("\\s?</thinking>"), "")

        // 过滤不完整工具标签
        val lastOpenBracketIndex = content.lastIndexOf("<")
        // Only a last '<' with no '>' after it is treated as an unfinished tag.
        if (lastOpenBracketIndex != -1) {
            val possibleTag = content.substring(lastOpenBracketIndex)
            val hasCloseBracket = possibleTag.contains(">")
            if (!hasCloseBracket) {
                val tagContent = if (possibleTag.startsWith("</")) {
                    possibleTag.drop(2)
                } else {
                    possibleTag.drop(1)
                }
                // The pattern also matches an empty name, so a trailing "<" or "</" is cut as
                // well.
                val isToolTag = tagContent.matches(Regex("^[a-zA-Z_]*$"))
                if (isToolTag || possibleTag == "<" || possibleTag == "</") {
                    content = content.substring(0, lastOpenBracketIndex).trim()
                }
            }
        }

        // 移除代码块标记
        if (!block.partial) {
            // The fence must end the trimmed text and carry a language name; a bare ``` is left.
            val match = Regex("```[a-zA-Z0-9_-]+$").find(content.trimEnd())
            if (match != null) {
                content = content.trimEnd().removeSuffix(match.value)
            }
        }

        // 输出文本
        say(ClineSay.text, content, null, block.partial)
    }

    private suspend fun handleToolUseBlock(block: AssistantMessageContent) {
        // 跳过被拒绝后的工具调用
        if (didRejectTool) {
            // After a rejection every later tool block only leaves a note for the model; the
            // wording depends on whether the block was still streaming.
            userMessageContent.add(
                ContentBlock(
                    content = if (block.partial) {
                        "Skipping tool [${block.name}] due to previous rejection."
                    } else {
                        "Tool [${block.name}] was interrupted due to previous rejection."
                    }
                )
            )
            return
        }

        // 只允许一次工具使用
        if (didAlreadyUseTool) {
            // A second tool in one reply is refused with a note, since pushToolResult already set
            // didAlreadyUseTool.
            userMessageContent.add(
                ContentBlock(
                    type = "text",
                    content = "Tool [${block.name}] was not executed because a tool was already used."
                )
            )
            return
        }

        try {
            val toolName = block.name ?: run {
                userMessageContent.add(
                    ContentBlock(
                        type = "text",
                        content = "Tool use block missing name"
                    )
                )
                return
            }

            // 从 ToolRegistry 获取执行器
            val toolRegistry: ToolRegistry = ToolRegistry.getInstance(project)
            // A name the registry does not know is reported to the model as an unknown tool
            // instead of throwing.
            val executor: ToolExecutor? = toolRegistry.getExecutorByIdentifier(toolName)
            if (executor == null) {
                userMessageContent.add(
                    ContentBlock(
                        type = "text",
                        content = "Unknown tool: $toolName"
                    )
                )
                return
            }

            // 创建 ToolContext 并执行
            val toolContext = ToolContext(
                project = project,
                block = block,
                composer = this,
                cwd = rootPath ?: ""
            )
            executor.execute(toolContext)
        } catch (e: CancellationException) {
            // 取消时直接结束，不上报错误
        } catch (e: Exception) {
            say(ClineSay.error, "Error executing tool ${block.name}: ${e.message}")
            // The error is reported as the tool's result, which also marks a tool as used for this
            // reply.
            pushToolResult(
                ResponseUtil.toolError(e.message ?: "Unknown error"),
                block
            )
        }
    }

    /**
     * Any answer other than yesButtonClicked is a rejection: a denial result is pushed, any typed
     * feedback or images are added for the model and shown, and didRejectTool stops later tools.
     * Feedback given with an approval is only shown.
     */
    suspend fun askApproval(
        block: AssistantMessageContent,
        type: ClineAsk,
        message: String? = null
    ): Boolean {
        val (response, text, images) = ask(type, message, false) as AskResult

        if (response != "yesButtonClicked") {
            // User pressed reject button
            pushToolResult(ResponseUtil.toolDenied(), block)

            if (!text.isNullOrEmpty() || !images.isNullOrEmpty()) {
                pushAdditionalToolFeedback(text, images)
                say(ClineSay.user_feedback, text ?: "", images)
            }
            didRejectTool = true
            return false
        }

        // User pressed approve button
        if (!text.isNullOrEmpty() || !images.isNullOrEmpty()) {
            say(ClineSay.user_feedback, text ?: "", images)
        }

        return true
    }

    /**
     * 将工具执行结果推送到 userMessageContent
     */
    fun pushToolResult(content: Any?, block: AssistantMessageContent) {
        // A header "<tool description> Result:" is always added, then the content: a String as one
        // block, a List as its blocks, null as a note; any other type leaves only the header.
        // didAlreadyUseTool is always set.
        userMessageContent.add(
            ContentBlock(
                type = "text",
                content = toolDescription(block) + " Result:"
            )
        )

        when (content) {
            is String -> {
                userMessageContent.add(ContentBlock(type = "text", content = content))
            }
            is List<*> -> {
                @Suppress("UNCHECKED_CAST")
                userMessageContent.addAll(content as List<ContentBlock>)
            }
            null -> {
                userMessageContent.add(
                    ContentBlock(
                        type = "text",
                        content = "Tool did not return anything."
                    )
                )
            }
        }

        didAlreadyUseTool = true
    }

    /**
     * Uses the text field rather than content and does not set didAlreadyUseTool.
     */
    fun pushSubTaskResult(content: String){
        userMessageContent.add(ContentBlock(type = "text", text = "run_sub_task Result:"))
        userMessageContent.add(ContentBlock(type = "text", text = content))
    }

    // Strips a trailing, possibly incomplete opening or closing tag while the text is still streaming
    fun removeClosingTag(tag: String, text: String?, partial: Boolean = false): String {
    // A complete message is returned unchanged, or as an empty string when null.
    if (!partial) {
        return text ?: ""
    }
    if (text.isNullOrEmpty()) {
        return ""
    }
    // Each letter of the tag is optional, so a trailing "</path>" or "<pa>" is removed along with
    // the whitespace before it: "src/a.kt </path>" gives "src/a.kt".
    val tagPattern = tag.map { "(?:$it)?" }.joinToString("")
    val regex = Regex("""\s*<\/?${tagPattern}>$""")
    return regex.replace(text, "")
}

    /**
     * The user sees the error with a line break after the action and the model gets it on one line
     * as the tool's result, which marks a tool as used; nothing is reported once the task is
     * abandoned.
     */
    fun handleError(action: String, error: Throwable, block: AssistantMessageContent, printStack: Boolean = false) {
        if (printStack) error.printStackTrace()

        if (abandoned) {
            logger.info("Ignoring error since task was abandoned (i.e. from task cancellation after resetting)")
            return
        }
        val msg = error.message ?: error.toString()
        val errorString = "Error $action: $msg"
        say(ClineSay.error, "Error $action:\n$msg")
        pushToolResult(ResponseUtil.toolError(errorString), block)
    }

    /**
     * Shows the error and returns the error text for the caller to pass to pushToolResult; the
     * path part appears only when relPath is given.
     */
    fun sayAndCreateMissingParamError(
        toolName: String,
        paramName: String,
        relPath: String? = null
    ): String {
        say(
            ClineSay.error,
            "CodeRider tried to use $toolName" +
                    (if (relPath != null) " for '$relPath'" else "") +
                    " without value for required parameter '$paramName'. Retrying..."
        )
        return ResponseUtil.toolError(ResponseUtil.missingToolParameterError(paramName))
    }

    /**
     * Restores the workspace from the message's checkpoint hash, the conversation up to that
     * message, or both. The workspace reset blocks the calling thread, and when it fails the task
     * part is skipped. relinquishControl is posted to the webview in every case, including when
     * the message is not found.
     */
    fun restoreCheckpoint(messageTs: Long, restoreType: String) {
        val messageIndex = composerMessages.indexOfFirst { it.ts == messageTs }
        val message = composerMessages.getOrNull(messageIndex)
        if (message == null) {
            logger.info("Message not found $composerMessages")
            return
        }
        var didWorkspaceRestoreFail = false;
        when (restoreType) {
            "workspace", "taskAndWorkspace" -> {
                message.lastCheckpointHash?.let { lastCheckpointHash ->
                    try {
                        runBlocking(Dispatchers.IO) {
                            checkpointTracker.resetToCommit(lastCheckpointHash)
                        }
                    } catch (e: Exception) {
                        didWorkspaceRestoreFail = true;
                    }
                }
            }
        }

        if (!didWorkspaceRestoreFail) {
            when (restoreType) {
                "task", "taskAndWorkspace" -> {
                    conversationHistoryDeletedRange = message.conversationHistoryDeletedRange
                    // Keeps conversationHistoryIndex + 2 entries: an index of 3 keeps 5, a missing
                    // index keeps 2. subList is a view of memory, and
                    // overwriteApiConversationHistory copies it before memory is replaced.
                    val newConversationHistory = memory.subList(0, min(memory.size, (message.conversationHistoryIndex ?: 0) + 2))
                    // These run in order and before returning, so an edited message re-sent right after
                    // finds the task already cut.
                    run {
                        overwriteApiConversationHistory(newConversationHistory)
                    }
                    sendStateToWebview()
                    val deletedClineMessages = composerMessages.subList(messageIndex + 1, composerMessages.size)
                    val newClineMessages = composerMessages.subList(0, messageIndex + 1)
                    run {
                        overwriteClineMessages(newClineMessages)
                    }
                    run {
                        val cost = mapOf(
                            "tokensIn" to 0,
                            "tokensOut" to 0,
                            "cacheWrites" to 0,
                            "cacheReads" to 0,
                            "cost" to 0
                        )
                        say(ClineSay.api_req_deleted, gson.toJson(cost), null, false)
                    }
                }
            }

            val ideaService = project.service<IdeaService>()
            when (restoreType) {
                "task" -> {
                    ideaService.showInformationMessage(getMessage("composer.task.message.restored"))
                }
                "workspace" -> {
                    ideaService.showInformationMessage(getMessage("composer.workspace.files.restored"))
                }
                "taskAndWorkspace" -> {
                    ideaService.showInformationMessage(getMessage("composer.task.and.workspace.restored"))
                }
            }

            // For workspace restores the restored checkpoint is marked checked out and every other
            // one cleared; when the message is not a checkpoint_saved message, all are cleared.
            if (restoreType != "task") {
                val checkpointMessages = composerMessages.filter { it.say == ClineSay.checkpoint_saved }
                val currentMessageIndex = checkpointMessages.indexOfFirst { it.ts == messageTs }
                checkpointMessages.forEachIndexed { index, m ->
                    m.isCheckpointCheckedOut = (index == currentMessageIndex)
                }
            }

            serviceScope.launch {
                saveClineMessages()
            }
        }
        serviceScope.launch {
            project.getService(ComposerProvider::class.java).postMessageToWebview(ExtensionMessage(ExtensionMessage.Type.relinquishControl),
                taskId)
        }
    }


    /**
     * Compares the message's checkpoint with itself, or with the checkpoint of the last completion
     * result before it when seeNewChangesSinceLastTaskCompletion is set (null when there is none),
     * and opens one diff editor per changed file on the UI thread. Each path ends by relinquishing
     * control.
     */
    suspend fun presentMultipleDiff(messageTs: Long, seeNewChangesSinceLastTaskCompletion: Boolean) {
        return withContext(Dispatchers.IO) {
            val messageIndex = composerMessages.indexOfFirst { it.ts == messageTs }
            if (messageIndex == -1) {
                logger.warn("Message not found")
                this@Composer.relinquishButton()
                return@withContext
            }
            val message = composerMessages[messageIndex]
            val hash = message.lastCheckpointHash
            if (hash.isNullOrBlank()) {
                logger.warn("No checkpoint hash found")
                this@Composer.relinquishButton()
                return@withContext
            }
            var lhsHash: String? = hash
            if (seeNewChangesSinceLastTaskCompletion) {
                composerMessages.subList(0, messageIndex).let {
                    val lastTaskCompletedMessage = it.lastOrNull { it.say == ClineSay.completion_result }
                    lhsHash = lastTaskCompletedMessage?.lastCheckpointHash
                }
            }
            var changedFiles = listOf<FileDiff>()
            try {
                runBlocking {
                    changedFiles = this@Composer.changedFilesForDiff(lhsHash, seeNewChangesSinceLastTaskCompletion, hash)
                }
            } catch (e: Exception) {
                logger.error("Failed to retrieve diff set", e)
                this@Composer.relinquishButton()
                return@withContext
            }
            if (changedFiles.isNullOrEmpty()) {
                logger.info("No changes found")
                this@Composer.notify(getMessage("composer.no_changes_found"))
                this@Composer.relinquishButton()
                return@withContext
            }
            changedFiles.forEach { fileDiff ->
                val type =
                    if (fileDiff.before.isBlank().not() && fileDiff.after.isBlank().not())
                        EditType.MODIFY
                    else if (fileDiff.after.isBlank().not()) EditType.CREATE
                    else EditType.DELETE

                val title = fileDiff.relativePath

                val vf = LocalFileSystem.getInstance().findFileByPath(fileDiff.absolutePath)
                val diffVirtualFile: DiffVirtualFile =
                    DiffVirtualFileSystem.getOrCreate(
                        fileDiff.absolutePath,
                        fileDiff.before,
                        fileDiff.after,
                        title,
                        vf?.fileType?: PlainTextFileType.INSTANCE,
                        type,
                        vf
                    )
                val application = ApplicationManager.getApplication()
                application.invokeLater {
                    try {
                        project.service<DiffViewProvider>().showDiffEditor(diffVirtualFile)

                    } catch (e: Exception) {
                        logger.error("Failed to show diff editor", e)
                        return@invokeLater
                    }
                }
            }
            this@Composer.relinquishButton()
        }
    }

    /**
     * askOrSay must be the type's name as a String, because the message's ask or say is compared
     * through toString().
     */
    fun removeLastPartialMessageIfExistsWithType(type: String, askOrSay: Any) {
        val lastMessage = composerMessages.lastOrNull()
        if (lastMessage?.partial == true &&
            lastMessage.type == type &&
            (lastMessage.ask.toString() == askOrSay || lastMessage.say.toString() == askOrSay)
        ) {
            if (composerMessages.isNotEmpty()) {
                composerMessages.removeAt(composerMessages.lastIndex)
            }
            //需要更新状态
            saveClineMessages()
            sendStateToWebview()
        }
    }


    fun showNotificationForApprovalIfAutoApprovalEnabled(msg: String) {
    }

    /**
     * The range runs from the message after the previous checkpoint to this message. Example: a
     * previous checkpoint at history index 4 and this message at 9 give from "5" to "9"; with no
     * previous checkpoint from is "0". When includeCompletionResults is set, completion results
     * with a hash count as previous checkpoints.
     */
    private fun populateCheckpointMetadata(message: ClineMessage, includeCompletionResults: Boolean = false) {
        // Find the most recent checkpoint for context
        val previousCheckpoints = composerMessages.filter {
            when (includeCompletionResults) {
                true -> it.say == ClineSay.checkpoint_saved ||
                    (it.say == ClineSay.completion_result && it.lastCheckpointHash != null)
                false -> it.say == ClineSay.checkpoint_saved
            }.let { filtered -> filtered && it != message }
        }

        val previousCheckpoint = previousCheckpoints.lastOrNull()
        val fromIndex = previousCheckpoint?.conversationHistoryIndex?.plus(1) ?: 0  // Message after last checkpoint (0 if first)
        val toIndex = message.conversationHistoryIndex ?: (composerMessages.size - 1)
        message.checkpoint = mapOf("from" to fromIndex.toString(), "to" to toIndex.toString())
    }

    /**
     * Commits with a 5-second timeout and does nothing when checkpoints are off. Every
     * checkpoint_saved message loses its checked-out flag before the hash is checked, so this
     * happens even when the commit times out. A normal save adds a checkpoint_saved message; for a
     * completion the hash goes onto the latest completion_result say or ask.
     */
    suspend fun saveCheckpoint(isAttemptCompletionMsg: Boolean = false) {
        if(ComposerConfiguration.instance.enableCheckpoints.not()) {
            return
        }
        val checkPointGenerateMaxTime = this.checkPointGenerateMaxTime
        // Attempt to save checkpoint
        val commitHash = withTimeoutOrNull(checkPointGenerateMaxTime) {
            checkpointTracker.commit()
        }
        composerMessages.forEach {
            if (it.say == ClineSay.checkpoint_saved) {
                it.isCheckpointCheckedOut = false
            }
        }
        if (commitHash.isNullOrEmpty()) return
        // Only proceed with message operations if we have a valid commit hash
        if (!isAttemptCompletionMsg) {
            // Save the commit hash
            say(ClineSay.checkpoint_saved, commitHash)
            composerMessages.lastOrNull {
                it.say == ClineSay.checkpoint_saved
            }?.let {
                it.lastCheckpointHash = commitHash
                populateCheckpointMetadata(it)
                this.saveClineMessages()
            }
        } else { // Attempt completion message
            composerMessages.lastOrNull {
                it.say == ClineSay.completion_result || it.ask == ClineAsk.completion_result
            }?.let {
                it.lastCheckpointHash = commitHash
                populateCheckpointMetadata(it, true)
                this.saveClineMessages()
            }
        }
    }

    /**
     * The feedback is wrapped in <feedback> tags, which loadContext uses to decide which text gets
     * mention parsing on the next request.
     */
    fun pushAdditionalToolFeedback(feedback: String?, images: List<String>? = null) {
        if (feedback.isNullOrEmpty() && images.isNullOrEmpty()) return
        val content = ResponseUtil.toolResult(
            "The user provided the following feedback:\n<feedback>\n$feedback\n</feedback>",
            images
        )
        if (content is String) {
            userMessageContent.add(ContentBlock("text", content))
        } else {
            @Suppress("UNCHECKED_CAST")
            userMessageContent.addAll(
                (content as? List<ContentBlock>)
                    ?: emptyList()
            )
        }
    }

    private fun addToClineMessages(message: ClineMessage) {
        // Remember the position of the message in the message list
        composerMessages.add(message)
        // The index is the last position in the API conversation history, which a restore cuts.
        message.conversationHistoryIndex = (memory.size - 1)
        // State is pushed and the Message event emitted before saving, and a listener that throws
        // cannot stop the save.
        sendStateToWebview()
        try {
            emit(RooCodeEventName.Message)
        } catch (e: Throwable) {
            // Listener failures must not prevent the message from being saved
        }
        saveClineMessages()
    }


  /**
   * Sends only this message as messageUpdated instead of the whole state; any failure is
   * swallowed.
   */
  private fun updateClineMessage(message: ClineMessage) {
    try {
      val provider = project.getService(ComposerProvider::class.java)
      provider.postMessageToWebview(mapOf(
        "type" to "messageUpdated",
        "clineMessage" to message
      ), taskId)
      emit(RooCodeEventName.Message)
    } catch (error: Throwable) {
    }
  }

  /**
   * Takes effect the next time the system prompt is built or a task resumes.
   */
  fun updateChatSettings(chatSettings: ChatSettings) {
    this.chatSettings = chatSettings
  }

  // --- External interactive control ---

  fun relinquishButton() {
    // Surface a "control relinquished" hint to the webview.
    val provider = project.getService(ComposerProvider::class.java)
    // Tells the webview that control is handed back to the user.
    provider.postMessageToWebview(mapOf("type" to "relinquishControl"), taskId = taskId)
  }

  // --- Checkpoint / diff helpers ---

  fun doesLatestTaskCompletionHaveNewChanges(): Boolean {
    // Compares the checkpoint of the latest completion result with that of the completion before
    // it; null for the earlier hash when this is the first. A missing message, a missing hash or a
    // failing comparison gives false.
    val messageIndex = composerMessages.indexOfLast { it.say == ClineSay.completion_result }
    val message = composerMessages.getOrNull(messageIndex)
    if (message == null) {
      logger.error("Completion message not found")
      return false
    }

    val hash = message.lastCheckpointHash
    if (hash.isNullOrBlank()) {
      logger.error("No checkpoint hash found")
      return false
    }

    val previousCompletion = composerMessages.subList(0, messageIndex)
      .asReversed()
      .firstOrNull { it.say == ClineSay.completion_result }

    return try {
      checkpointTracker.hasFileDiffs(previousCompletion?.lastCheckpointHash, hash)
    } catch (error: Throwable) {
      logger.error("Failed to get diff set:", error)
      false
    }
  }

  /**
   * When new changes exist, a null text becomes empty; the messages are saved in every case.
   */
  fun addNewChangesFlagToLastCompletionResultMessage() {
    val lastCompletionResultMessage = composerMessages.findLast { it.say == ClineSay.completion_result }
    if (lastCompletionResultMessage != null && doesLatestTaskCompletionHaveNewChanges()) {
      lastCompletionResultMessage.text = lastCompletionResultMessage.text ?: ""
    }

    saveClineMessages()
  }

  // --- Notifications ---

  fun notify(message: String) {
    // Shows an information notification in the project using the "Composer" group.
    val notificationGroup = NotificationGroupManager.getInstance()
      .getNotificationGroup("Composer")
    notificationGroup.createNotification(message, NotificationType.INFORMATION)
      .notify(project)
  }

  // --- System prompt ---

  suspend fun refreshSystemPrompt() {
    // Regenerates the prompt from the current mode and commandState and writes it into the
    // existing system entries.
    val systemPrompt = generateSystemPrompt()
    updateSystemPrompt(systemPrompt)
  }

  // --- Tool usage tracking ---

  fun recordToolError(toolName: String, error: String? = null) {
    // The first error for a tool creates an entry with zero counts; the event fires only when an
    // error text is given.
    if (!toolUsage.containsKey(toolName)) {
      toolUsage[toolName] = ToolUsage(0, 0)
    }

    val usage = toolUsage[toolName]!!
    toolUsage[toolName] = usage.copy(failures = usage.failures + 1)

    if (error != null) {
      emit(RooCodeEventName.TaskToolFailed)
    }
  }

  // --- Subtask spawning (delegate to provider / child Composer) ---

    suspend fun startSubtask(message: String, initialTodos: List<TodoItem>?, mode: String): Composer? {
    // Creates the child task with this one as parent, then sets pendingWait so this task's loop
    // stops at its next pass until resumeFromSubtask. The mode is switched for the child, followed
    // by a 500 ms wait and the paused and spawned events. Returns null when there is no provider
    // or createTask returns null.
    val provider = project.getService(ComposerProvider::class.java)
    if (provider == null) {
      logger.error("Provider not available")
      return null
    }

    val newTask = provider.createTask(
      message,
      null,
      this,
      ComposerProvider.CreateTaskOptions(initialTodos = initialTodos)
    ) ?: return null

    // This task waits on this deferred until the child task completes.
    val childIdPromise = CompletableDeferred<Unit>()
    pendingWait = childIdPromise
    childTaskId = newTask.taskId

    provider.handleModeSwitch(mode)

    delay(500)

    emit(RooCodeEventName.TaskPaused)
    emit(RooCodeEventName.TaskSpawned)

    return newTask
  }

  suspend fun resumeFromSubtask() {
    // Release the wait on the child task.
    pendingWait?.complete(Unit)
    // Cleared after completing, so the next loop pass no longer waits.
    pendingWait = null
  }

  /**
   * Releases the wait first, then shows the child's last message and adds it to memory as a user
   * entry starting "[new_task completed] Result:"; errors are logged and rethrown.
   */
  suspend fun completeSubtask(lastMessage: String) {
    resumeFromSubtask()
    childTaskId = null

    emit(RooCodeEventName.TaskUnpaused)

    try {
      say(ClineSay.subtask_result, lastMessage)

      addToApiConversationHistory(ClineConversationMessage(
        role = "user",
        content = listOf(
          ContentBlock(
            type = "text",
            text = "[new_task completed] Result: $lastMessage"
          )
        )
      ))

      this.conversationHistoryDeletedRange = null
    } catch (error: Throwable) {
      logger.error("Error failed to add reply from subtask into conversation of parent task, error: ${error.message}")
      throw error
    }
  }

  // --- Internal helpers ---

  private fun sendSayMessage(
    lastMessage: ClineMessage?,
    type: ClineSay,
    text: String?,
    images: List<String>?,
    partial: Boolean?,
    progressStatus: ToolProgressStatus?,
    contextCondense: ContextCondense?,
    apiProtocol: String?,
  ) {
    // The conversationHistoryIndex set here is replaced by addToClineMessages with the last index
    // of memory.
    val timestamp = System.currentTimeMillis()
    lastMessageTs = timestamp
    addToClineMessages(ClineMessage(
      ts = timestamp,
      type = "say",
      say = type,
      text = text,
      images = images,
      partial = partial ?: false,
      apiProtocol = apiProtocol,
      conversationHistoryIndex = lastMessage?.conversationHistoryIndex?.let { it + 1 } ?: -1,
      progressStatus = progressStatus,
      contextCondense = contextCondense,
    ))
  }

    /**
     * Uses the timestamp from ask, so the message ts matches lastMessageTs.
     */
    private fun sendAskMessage(
    lastMessage: ClineMessage?,
    ts: Long,
    type: ClineAsk,
    text: String?,
    partial: Boolean?,
    isProtected: Boolean?,
  ) {
    addToClineMessages(ClineMessage(
      ts = ts,
      type = "ask",
      ask = type,
      text = text,
      partial = partial ?: false,
      conversationHistoryIndex = lastMessage?.conversationHistoryIndex?.let { it + 1 } ?: -1,
      isProtected = isProtected,
    ))
  }

  /**
   * Access is decided by the ignore controller for the file's path as given.
   */
  private fun isFileAccessible(ignoreController: ClineIgnoreController, file: File): Boolean {
    return ignoreController.validateAccess(file.path)
  }
}
