package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.CommandState
import cn.lordario.kilo.jetbrains.common.ContentLengthExceededException
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.composer.prompts.ComposerPromptResult
import cn.lordario.kilo.jetbrains.composer.prompts.ComposerPrompter
import cn.lordario.kilo.jetbrains.composer.prompts.getInitProjectMemoryCOTMessage
import cn.lordario.kilo.jetbrains.composer.prompts.getUpdateProjectMemoryCOTMessage
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.services.GenerationCallbacks
import cn.lordario.kilo.jetbrains.utils.ChatParameters
import com.google.gson.Gson
import java.net.SocketException
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.pow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import okhttp3.internal.http2.StreamResetException

class Composer(
    val taskId: String,
    private var commandState: CommandState = CommandState.none
) : EventEmitter<TaskEvent>() {

    // Task state
    private var memory: List<Message> = mutableListOf()

    companion object

    // Streams the model response; failed requests are retried with a growing backoff count,
    // either automatically after a countdown or after the user confirms.
    fun attemptApiRequestAsChunks(conversation: List<Message>, backoffCount: Int = 0): Flow<ContentBlock> {
        val model = ModelsConfiguration.getInstance().currentLoomModel
        // Holds the truncated conversation so that retries reuse it
        var currentConversation = conversation

        // The channel stays open until a callback closes it. When the collector falls behind by
        // more than the default buffer, the oldest chunks are dropped rather than the callbacks
        // suspending.
        return channelFlow<ContentBlock> {
            waitingForFirstChunk = true

            // Truncation runs on every collection, so each retry re-truncates using the token
            // totals and backoff count current at that moment.
            currentConversation = ComposerPrompter.truncateConversationIfNeeded(
                conversation,
                model.id,
                tokensIn + tokensOut,
                "",
                taskId,
                backoffCount,
                this@Composer
            )
            val llmMessages = ComposerPromptResult(currentConversation.toMutableList(), emptyList())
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

            var firstResponseObserved = false
            requestCancel = ChatHandler.getLLMClient(model.key).chat(
                chatParameters,
                object : GenerationCallbacks {
                    override fun onComplete(
                        model: String?,
                        inputTokens: Int,
                        outputTokens: Int,
                        cacheReadTokens: Int,
                        cacheWriteTokens: Int,
                        totalCost: Double?
                    ) {
                        // Totals accumulate across requests and feed the next truncation through
                        // tokensIn + tokensOut.
                        tokensIn += inputTokens
                        tokensOut += outputTokens
                        cacheReads += cacheReadTokens
                        cacheWrites += cacheWriteTokens
                        this@Composer.totalCost += totalCost ?: 0.0
                        isStreaming = false
                        close()
                    }

                    override fun onError(error: String) {
                        isStreaming = false
                        close(Exception(error))
                    }

                    override fun onAbort() {
                        isStreaming = false
                        // Closing with a plain exception sends an abort to the generic branch of
                        // the catch below, not to the ignored socket cases.
                        close(Exception("aborted"))
                    }

                    override fun onMessage(message: String) {
                        // trySend never suspends, and its result is ignored.
                        trySend(ContentBlock(message))
                        // Only the first chunk clears waitingForFirstChunk; later chunks leave it
                        // untouched.
                        if (!firstResponseObserved) {
                            waitingForFirstChunk = false
                            firstResponseObserved = true
                        }
                    }

                    override fun getLastMessage(): String {
                        return lastMessage
                    }
                }
            )

            // Without awaitClose the flow would finish before any callback fires. Collector
            // cancellation does not cancel the request here.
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
                    logger.info(e)
                }
                is StreamResetException if e.message?.contains("CANCEL") == true -> {}
                else -> {
                    // 处理其他类型异常
                    val config = ComposerConfiguration.getInstance()
                    val autoApprovalEnabled = config.autoApprovalEnabled
                    val alwaysApproveResubmit = config.alwaysApproveResubmit

                    // * 删除上次未完成的 Message
                    val lastMessage = composerMessages.lastOrNull()
                    // A partial message left by the failed stream is dropped so the retry's output
                    // does not continue it.
                    if (lastMessage?.partial == true) {
                        composerMessages.removeAt(composerMessages.size - 1)
                    }
                    if (autoApprovalEnabled && alwaysApproveResubmit) {
                        // 计算指数退避延迟
                        val baseDelay = config.requestDelaySeconds.coerceAtLeast(1)
                        // With a 5 second base and backoffCount 3, the delay is 5 * 2^3 = 40
                        // seconds. A 10 second base at backoffCount 5 gives 320, capped to 300.
                        val exponentialDelay = ceil(baseDelay * 2.0.pow(backoffCount)).toInt()
                        val finalDelay = exponentialDelay.coerceAtMost(300)

                        // finalDelay 秒内倒计时重试
                        for (i in finalDelay downTo 1) {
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
                        // Automatic retries raise backoffCount, so each one waits twice as long as
                        // the last until the cap.
                        emitAll(attemptApiRequestAsChunks(currentConversation, backoffCount + 1))
                    } else {
                        try {
                            // 询问用户是否重试
                            val (response) = this@Composer.ask(
                                ClineAsk.api_req_failed,
                                e.message ?: Gson().toJson(e),
                            )
                            if (response != "yesButtonClicked") {
                                // This throw is caught just below, logged, and then the original
                                // error is rethrown.
                                throw e
                            }
                            this@Composer.say(ClineSay.api_req_retried)
                            // A user-approved retry keeps the same backoffCount, so the next
                            // automatic delay does not grow.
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

    private fun forgeChatMessage(memory: MutableList<Message>): List<Message> {
        return when (commandState) {
            CommandState.none -> memory
            CommandState.createProjectMemory -> {
                // The state is reset first, so the extra message is added for only one request.
                commandState = CommandState.none
                // The list must be non-empty, or removeAt throws. This also removes the last
                // element from the caller's list.
                val lastInput = memory.removeAt(memory.size - 1)
                // The chain-of-thought message goes just before the latest user input, which stays
                // last.
                memory + getInitProjectMemoryCOTMessage() + lastInput
            }
            CommandState.updateProjectMemory -> {
                commandState = CommandState.none
                val lastInput = memory.removeAt(memory.size - 1)
                memory + getUpdateProjectMemoryCOTMessage() + lastInput
            }
        }
    }

}
