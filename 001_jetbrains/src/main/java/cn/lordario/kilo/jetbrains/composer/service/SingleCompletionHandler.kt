/*
 * Wraps a streaming LLM chat call in a suspending function that returns the final text once. It
 * sends a single user message with streaming on, using the given model or else the current Loom
 * model, through ChatHandler's client. The callbacks record each partial text, then resume the
 * coroutine with the result, or with an exception on an error or a sensitive-content flag.
 * Cancelling the coroutine calls the cancel function that chat returned.
 */
package cn.lordario.kilo.jetbrains.composer.service

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.services.GenerationCallbacks
import cn.lordario.kilo.jetbrains.utils.ChatParameters
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Completion handler that leverages existing ChatHandler infrastructure
 * Supports cancellation and model selection
 */
object SingleCompletionHandler {
    private val logger = Logger.getInstance("SingleCompletionHandler")

    /**
     * Single-shot completion for non-streaming use cases
     */
    suspend fun completePrompt(
        promptText: String,
        modelConfig: ModelsConfiguration.ModelConfig? = null
    ): String = suspendCancellableCoroutine { continuation ->
        try {
            // 使用提供的模型配置，或者回退到默认的当前Loom模型
            val model = modelConfig ?: ModelsConfiguration
                .getInstance().getCurrentLoomModel()
            val messages = mutableListOf(
                Message(role = Role.user, content = promptText)
            )
            
            // The temperature comes from the model's params looked up with false; null is passed
            // when there are no params or no temperature.
            val params = ChatParameters(
                messages = messages,
                temperature = model.getParams(false)?.temperature?.toDouble(),
                modelId = model.id,
                stream = true
            )

            // Holds the latest partial text for onComplete to fall back on; each onChange replaces
            // it rather than appending.
            var completedText = ""
            val cancelFunction = ChatHandler.getLLMClient(model.key).chat(params, object : GenerationCallbacks {
                override fun onChange(text: String, reasoningText: String?) {
                    completedText = text
                }

                override fun onComplete(fullText: String?, fullReasoningText: String?) {
                    // A null or blank fullText falls back to the last streamed text: with fullText
                    // "  " and a last onChange of "abc", the result is "abc".
                    val finalText = fullText?.takeIf { it.isNotBlank() } ?: completedText
                    // The isActive checks let the continuation resume only once, even if more
                    // callbacks arrive after it has already resumed or been cancelled.
                    if (continuation.isActive) {
                        continuation.resume(finalText)
                    }
                }

                override fun onError(text: String?, throwable: Throwable) {
                    logger.error("Single completion API error", throwable)
                    if (continuation.isActive) {
                        continuation.resumeWithException(throwable)
                    }
                }

                override fun onSensitive() {
                    logger.warn("Single completion received sensitive content warning")
                    if (continuation.isActive) {
                        continuation.resumeWithException(Exception("Content was flagged as sensitive"))
                    }
                }

                override fun metric(inputTokens: Long?, outputTokens: Long?) {
                    logger.debug("Completion metrics - in: $inputTokens, out: $outputTokens")
                }
            })

            // Handle cancellation
            continuation.invokeOnCancellation {
                // Exceptions from the client's cancel function are only logged, because this code
                // runs inside the cancellation handler.
                try {
                    cancelFunction()
                } catch (e: Exception) {
                    logger.error("Error cancelling single completion request", e)
                }
            }

        } catch (e: Exception) {
            // Failures while picking the model, building the params or starting the call reach the
            // caller as an exception from completePrompt.
            logger.error("Failed to initiate single completion request", e)
            if (continuation.isActive) {
                continuation.resumeWithException(e)
            }
        }
    }

}
