package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.CommandState
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.composer.dto.AskResult
import cn.lordario.kilo.jetbrains.composer.dto.AssistantMessageContent
import cn.lordario.kilo.jetbrains.composer.dto.BrowserSettings
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.dto.ClineApiReqCancelReason
import cn.lordario.kilo.jetbrains.composer.dto.ClineConversationMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.dto.TaskInfo
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.composer.mcp.McpHub
import cn.lordario.kilo.jetbrains.composer.prompts.ComposerPrompter
import cn.lordario.kilo.jetbrains.composer.service.CheckpointTracker
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import com.sina.weibo.agent.provider.LoggerAdapter
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.internal.http2.StreamResetException

/**
 * Holds the state of a single task. reset and initWithTaskInfo both put the per-run fields back to
 * their starting values.
 */
class Composer : EventEmitter<TaskEvent>() {
    companion object {}

    lateinit var project: Project
    lateinit var taskId: String
    lateinit var logger: Logger
    var isAwaitingPlanResponse: Boolean = false
    var didRespondToPlanAskBySwitchingMode: Boolean = false
    lateinit var composerMessages: MutableList<ClineMessage>
    var chatSettings: ChatSettings? = null
    var askResponse: String? = null
    var askResponseText: String? = null
    var askResponseImages: List<String>? = null
    var assistantMessageContent: MutableList<AssistantMessageContent> = mutableListOf()
    var userMessageContent: MutableList<ContentBlock> = mutableListOf()
    var userMessageContentReady: Boolean = false
    var didFinishAbortingStream: Boolean = false
    var checkpointTrackerErrorMessage: String? = null
    var presentAssistantMessageLocked: Boolean = false
    var presentAssistantMessageHasPendingUpdates: Boolean = false
    var currentStreamingContentIndex: Int = 0
    var didCompleteReadingStream: Boolean = false
    var didRejectTool: Boolean = false

    @Volatile
    var didAlreadyUseTool: Boolean = false
    var tokensIn: Long = 0
    var tokensOut: Long = 0

    @Volatile
    var pendingAsk: CompletableDeferred<AskResult>? = null

    @Volatile
    var lastMessageTs: Long = 0

    @Volatile
    var abort: Boolean = false

    @Volatile
    var abandoned: Boolean = false

    @Volatile
    var consecutiveMistakeCount: Int = 0

    @Volatile
    var consecutiveAutoApprovedRequestsCount: Int = 0
    var memory: MutableList<Message> = mutableListOf()
    var commandState: CommandState = CommandState.none
    lateinit var serviceScope: CoroutineScope

    @Volatile
    var taskJob: Job? = null
    lateinit var checkpointTracker: CheckpointTracker

    @Volatile
    var requestCancel: (() -> Unit)? = null

    lateinit var mcpHub: McpHub
    var manualRules: MutableSet<String> = mutableSetOf()
    var workspacePath: String? = null
    var todoList: MutableList<TodoItem>? = null

    @Volatile
    var todoListUserChanged: Boolean = false
    var lastGlobalApiRequestTime: Long? = null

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
        // checkpointTracker and taskId are lateinit, so both must be assigned before reset is
        // called.
        this.checkpointTracker.init(taskId)
        this.isAwaitingPlanResponse = false
        this.didRespondToPlanAskBySwitchingMode = false
        this.manualRules = mutableSetOf()
        tokensIn = 0
        tokensOut = 0
    }

    fun initWithTaskInfo(taskInfo: TaskInfo, browser: JBCefBrowser, state: State) {
        this.askResponse = null
        val composerMessages = taskInfo.clineMessages ?: mutableListOf()
        // synchronizedList wraps the given list without copying it, so this shares the list held
        // by taskInfo. memory below is copied instead.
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
        // At this point messages and memory are restored, but chatSettings and token counts are
        // not yet updated.
        sendStateToWebview()
        this.checkpointTracker.init(taskId)
        this.chatSettings = state.chatSettings
        this.tokensIn = taskInfo.historyItem.tokensIn
        this.tokensOut = taskInfo.historyItem.tokensOut
        this.isAwaitingPlanResponse = false
        this.didRespondToPlanAskBySwitchingMode = false
        // Resuming runs in serviceScope. A failure there is logged and not rethrown to the caller.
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

    fun cancelRequest() {
        try {
            requestCancel?.invoke()
            requestCancel = null
        } catch (e: StreamResetException) {
            // A StreamResetException whose message contains "CANCEL" is the expected result of
            // cancelling the request, so it is not printed. requestCancel is cleared only when the
            // callback returns normally; if it throws, the callback stays set.
            if (e.message?.contains("CANCEL") != true) {
                e.printStackTrace()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun abortStream(cancelReason: ClineApiReqCancelReason, streamingFailedMessage: String? = null, assistantMessage: String) {
        this.cancelRequest()
        val lastComposerMessage = this.composerMessages.lastOrNull()
        // A message still marked partial when the stream is cut would stay open, so it is closed
        // and saved before the interruption is recorded.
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
        // Set only after history and messages are saved, so anything waiting on this flag sees the
        // final state.
        this.didFinishAbortingStream = true
    }

    suspend fun initTaskWithMsg(msg: String) {
        this.checkpointTracker.init(this.taskId)

        // 设置系统提示词
        val systemPrompt = generateSystemPrompt()
        this.memory = mutableListOf()
        // memory is replaced, not cleared, and the system prompt is always its first entry.
        this.memory.add(0, Message(role = Role.system, content = systemPrompt))
        this.abort = false
        this.isAwaitingPlanResponse = false
        this.abandoned = false
        // taskJob is kept so the running task can be cancelled later.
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

    fun updateSystemPrompt(systemPrompt: String) {
        // Every system message is rewritten in place. If memory holds none, nothing is added.
        this.memory.filter { it.role == Role.system }.forEach {
            it.content = systemPrompt
        }
    }
}
