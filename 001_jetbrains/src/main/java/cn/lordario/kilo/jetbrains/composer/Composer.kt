package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.CommandState
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.AskResult
import cn.lordario.kilo.jetbrains.composer.dto.AssistantMessageContent
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.dto.ClineConversationMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.composer.event.ToolUsage
import cn.lordario.kilo.jetbrains.composer.mcp.McpHub
import cn.lordario.kilo.jetbrains.composer.service.CheckpointTracker
import cn.lordario.kilo.jetbrains.composer.service.TerminalService
import cn.lordario.kilo.jetbrains.composer.tools.ToolInitializer
import com.google.gson.Gson
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.Collections
import java.util.Timer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.withTimeout

class Composer(
    val project: Project,
    val taskId: String,
    var childTaskId: String? = null,
    val instanceId: String? = null
) : EventEmitter<TaskEvent>() {
    val logger: Logger = Logger.getInstance("Composer")
    val terminalService: TerminalService = project.service<TerminalService>()


    var isAwaitingPlanResponse = false;
    var didRespondToPlanAskBySwitchingMode = false;


    /**
     * Single calls on this list are synchronized. Iterating it still needs a synchronized block on
     * the list itself.
     */
    var composerMessages: MutableList<ClineMessage> = Collections.synchronizedList(mutableListOf())
    var isWaitingForFirstChunk = false
    /**
     * The mode comes from the configuration state at the time this Composer is constructed.
     */
    var chatSettings: ChatSettings? = ChatSettings(
        mode = ComposerConfiguration.getInstance().state.mode
    )
    private var askResponse: String? = null
    private var askResponseText: String? = null
    private var askResponseImages: List<String>? = null

    var assistantMessageContent = mutableListOf<AssistantMessageContent>()

    var userMessageContent = mutableListOf<ContentBlock>()

    private var userMessageContentReady = false

    var didFinishAbortingStream = false
    private var checkpointTrackerErrorMessage: String? = null


    private var presentAssistantMessageLocked = false // Lock to prevent race conditions
    private var presentAssistantMessageHasPendingUpdates = false
    private var currentStreamingContentIndex = 0
    private var didCompleteReadingStream = false
    var didRejectTool = false
    @Volatile
    var didAlreadyUseTool = false
    @Volatile
    var isStreaming = false
    var isInitialized = false

    var assistantMessage = ""
    var reasoningMessage = ""
    var tokensIn = 0L
    var tokensOut = 0L

    var taskLabel: String? = null  // 子任务显示标签

    @Volatile
    private var pendingAsk: CompletableDeferred<AskResult>? = null

    @Volatile
    private var pendingWait: CompletableDeferred<Unit>? = null

    private val gson = Gson()

    private val rootPath = project.basePath

    @Volatile
    private var lastMessageTs = 0L

    @Volatile
    private var abort = false
    @Volatile
    var abandoned = false
    @Volatile
    var consecutiveMistakeCount: Int = 0
    /**
     * With the default of 3, the limit is reached on the third consecutive mistake.
     */
    @Volatile
    var consecutiveMistakeLimit: Int = 3
    /**
     * The map is read-only, so updates must assign a new map. The volatile write makes it visible
     * to other threads.
     */
    @Volatile
    var consecutiveMistakeCountForApplyDiff: Map<String, Int> = mapOf()

    @Volatile
    var toolUsage: Map<String, ToolUsage> = mutableMapOf()

    var checkpointServiceInitializing = false

    var enableBridge = true

    @Volatile
    var consecutiveAutoApprovedRequestsCount: Int = 0

    /**
     * Same rule as composerMessages: synchronize on the list while iterating.
     */
    private var memory: MutableList<Message> = Collections.synchronizedList(mutableListOf())

    private var commandState: CommandState = CommandState.none

    // 添加专用的协程作用域来管理异步操作的生命周期
    // Use SupervisorJob for child task management
    // Child task failures don't cancel parent task
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var taskJob: Job? = null

    private var checkpointTracker = project.service<CheckpointTracker>()
    private var conversationHistoryDeletedRange: Pair<Int, Int>? = null

    @Volatile
    var requestCancel: (() -> Unit)? = null

    val mcpHub: McpHub = project.service<McpHub>()

    var manualRules: MutableSet<String> = mutableSetOf()

    /**
     * Property initializers and init blocks run in declaration order, so the properties declared
     * below this block are not yet set while it runs.
     */
    init {
        ToolInitializer.initializeTools(project)
    }

    /**
     * Signals carry no data, so dropping the oldest when more than 64 are buffered still leaves
     * the newest pending. Emitters never suspend.
     */
    private val stateUpdateFlow = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    @Volatile
    private var stateUpdateJob: Job? = null

    val failureMessage = ClineConversationMessage(
        "assistant", listOf(
            ContentBlock("text", text = "Failure: I did not provide a response.")
        )
    )

    var isFinished: Boolean = false



    /**
     * Read-only view of isFinished, used by awaitCompletion.
     */
    val isFinish: Boolean
        get() = isFinished

    var rootTask: Composer? = null
    var parentTask: Composer? = null
    var taskNumber: Int = 0
    var workspacePath: String? = null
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
        private const val MAX_EXPONENTIAL_BACKOFF_SECONDS = 300
    }

    /**
     * 等待任务完成
     * @param timeoutMs 超时时间（毫秒），0表示不超时
     */
    suspend fun awaitCompletion(timeoutMs: Long = 0) {
        if (timeoutMs > 0) {
            // withTimeout cancels the polling loop below and throws TimeoutCancellationException
            // to the caller. A zero or negative timeout waits with no limit.
            withTimeout(timeoutMs) { awaitCompletion(0) }
        } else {
            // 轮询等待直到任务完成
            while (!this.isFinish) {
                // Completion is noticed up to 100 ms after isFinished is set. If it is never set,
                // this loop runs until the calling coroutine is cancelled.
                delay(100)
            }
        }
    }

}
