package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import cn.lordario.kilo.jetbrains.composer.dto.AskResult
import cn.lordario.kilo.jetbrains.composer.dto.AssistantMessageContent
import cn.lordario.kilo.jetbrains.composer.dto.ClineApiReqCancelReason
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.dto.ContextCondense
import cn.lordario.kilo.jetbrains.composer.dto.Options
import cn.lordario.kilo.jetbrains.composer.dto.ToolProgressStatus
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.RooCodeEventName
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import com.intellij.ui.jcef.JBCefBrowser
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import java.util.Collections

/**
 * Runs one task: keeps its message list, merges partial say/ask updates into the last message, and
 * suspends asks until the webview answers.
 */
class Composer(private val taskId: String) : EventEmitter<TaskEvent>() {

    companion object

    private var composerMessages: List<ClineMessage> = Collections.synchronizedList(mutableListOf())

    @Volatile
    private var consecutiveMistakeCount: Int = 0
    @Volatile
    private var abort: Boolean = false
    @Volatile
    private var lastMessageTs: Long = 0

    private var assistantMessage: String = ""
    private lateinit var assistantMessageContent: List<AssistantMessageContent>

    private var askResponse: String? = null
    private var askResponseText: String? = null
    private var askResponseImages: List<String>? = null


    fun toContentBlockList(content: String): List<ContentBlock> {
        val contentBlock = ContentBlock(
            type = "text",
            text = content,
        )
        return listOf(contentBlock)
    }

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
        val lastMsg = composerMessages.lastOrNull()
        // A call merges into the last message only when that message is still partial, is a "say",
        // and has the same sayType. Otherwise a new message is appended.
        val isUpdatingPrevPartial = lastMsg?.partial == true &&
                lastMsg.type == "say" && lastMsg.say == sayType

        // With partial == null, a new message is always created, even if the last message is still
        // partial.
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
                // Only the final update stamps lastMessageTs and persists the list. Partial
                // updates just refresh the webview.
                if (!partial) {
                    lastMessageTs = lastMsg.ts
                    saveClineMessages()
                }

                updateClineMessage(lastMsg)
            } else {
                // 发送新的部分消息
                sayMsg(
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
            sayMsg(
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
        if (partial != null) {
            // A partial ask never waits for an answer. It updates or adds the message and then
            // throws, so callers must catch this to keep streaming.
            if (partial) {
                // 在有之前未完成的partial时...
                if (isUpdatingPreviousPartial && lastMsg != null) {
                    lastMsg.text = text
                    lastMsg.partial = true
                    isProtected?.let { lastMsg.protected = it }
                    updateClineMessage(lastMsg)
                    pendingAsk = null
                    throw IllegalStateException("Current ask was ignored 1")
                }

                askMsg(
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
            updateApiReqMsg()
            if (isUpdatingPreviousPartial && lastMsg != null) {
                // 之前已存在部分消息，其部分已变为最终形式，因此对其进行编辑
                lastMsg.text = text
                isProtected?.let { lastMsg.protected = it }
                lastMsg.partial = false
                // todo: 此类型每次有流式添加时同样需要更新消息
                saveClineMessages()
                updateClineMessage(lastMsg)
                return waitForAskResponse()
            } else {
                // 直接添加完整消息
                askMsg(
                    lastMsg,
                    ts,
                    askType,
                    text,
                    partial,
                    isProtected,
                )
            }
        } else {
            askMsg(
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

    @Volatile
    private var pendingAsk: CompletableDeferred<AskResult>? = null

    /**
     * Only one ask can wait at a time. A newer call replaces pendingAsk, and the older deferred is
     * then never completed by onAskResponse. The finally block clears the field even on
     * cancellation.
     */
    private suspend fun waitForAskResponse(): AskResult {
        val deferred = CompletableDeferred<AskResult>()
        pendingAsk = deferred
        try {
            return deferred.await()
        } finally {
            pendingAsk = null
        }
    }

    fun onAskResponse(
        response: String,
        text: String? = null,
        images: List<String>? = null
    ) {
        // If no ask is waiting, the response is dropped here. The handleWebviewAskResponse fields
        // still record it.
        pendingAsk?.complete(AskResult(response, text, images))
    }

    @Volatile
    private var taskJob: Job? = null

    /**
     * Returns null when no job is set or when cancel throws. In the throwing case taskJob keeps
     * its value.
     */
    fun stopTask(): Unit? {
        return runCatching {
            taskJob?.cancel().also {
                taskJob = null
            }
        }.getOrNull()
    }

    @Volatile
    private var requestCancel: (() -> Unit)? = null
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

    private suspend fun startTask(task: String, images: List<String>? = null) {
        // todo clear task state
        composerMessages = Collections.synchronizedList(mutableListOf())
        assistantMessageContent = mutableListOf()

        sendStateToWebview()

        // say writes to composerMessages(?) and sends a message to the webview
        say(ClineSay.text, task, images)
        val imageBlocks = ResponseUtil.imageBlocks(images ?: listOf())

        // The task text is wrapped in <task> tags, and any image blocks follow it in the same user
        // turn.
        val userContent = mutableListOf(
            ContentBlock(
                type = "text",
                text = "<task>\n$task\n</task>",
            ),
            *imageBlocks.toTypedArray()
        )

        initiateTaskLoop(userContent, true)
    }

    fun abortTask() {
        // Setting abort first stops the loop and rejects further asks, even if cancelling the
        // stream or request fails.
        abort = true
        abortStream(
            cancelReason = ClineApiReqCancelReason.user_cancelled,
            streamingFailedMessage = null,
            assistantMessage = assistantMessage
        )
        requestCancel?.invoke()
    }

    fun clearTask(browser: JBCefBrowser) {
        abortTask()
        reset()
    }

    private suspend fun initiateTaskLoop(
        userContent: List<ContentBlock>,
        isNewTask: Boolean
    ) {
        var nextUserContent = userContent
        var includeFileDetails = true
        emit(RooCodeEventName.TaskStarted)

        // abort is checked only between requests. A request already running ends only through
        // abortStream or requestCancel.
        while (!abort) {
            val didEndLoop =
                recursivelyMakeClineRequests(nextUserContent, includeFileDetails)
            // File details go only with the first request of the loop.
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
                // Every round that does not end the loop counts as a mistake and is answered with
                // the no-tools text. The counter is not reset here.
                consecutiveMistakeCount++
            }
        }
    }
}
