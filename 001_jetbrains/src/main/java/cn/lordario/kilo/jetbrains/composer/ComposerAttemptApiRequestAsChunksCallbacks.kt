/*
 * Turns generation callbacks into a channel of ContentBlock chunks for the composer. Streaming
 * updates become speaking text or reasoning blocks, sent with trySend so no callback suspends.
 * Completion and sensitive-content callbacks may send one final non-speaking block and then close
 * the channel, which ends the consuming flow. Errors close it with the throwable instead. The
 * shared BooleanRef makes sure the composer's waiting-for-first-chunk flag is cleared only once,
 * and token metrics are copied onto the composer.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.services.GenerationCallbacks

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.channels.ProducerScope

internal class ComposerAttemptApiRequestAsChunksCallbacks(
    private val firstResponseObserved: Ref.BooleanRef,
    private val composer: Composer,
    private val channelFlow: ProducerScope<ContentBlock>
) : GenerationCallbacks {
    override fun onChange(text: String, reasonText: String?) {
        if (!firstResponseObserved.element) {
            firstResponseObserved.element = true
            composer.isWaitingForFirstChunk = false
        }

        // When reasoning text is present, only the reasoning block is sent and this call's text is
        // skipped.
        if (reasonText != null) {
            val result = channelFlow.trySend(
                ContentBlock(
                    "reasoning",
                    isSpeaking = true,
                    summary = reasonText)
            )

            if (result.isFailure) {
                val e = result.exceptionOrNull()
                composer.logger.warn("⚠️ Failed to send chunk: $e")
            }
            return
        }

        val result = channelFlow.trySend(
            ContentBlock("text", text, isSpeaking = true)
        )

        if (result.isFailure) {
            val e = result.exceptionOrNull()
            composer.logger.warn("⚠️ Failed to send chunk: $e")
        }
    }

    override fun onComplete(text: String?, reasonText: String?) {
        if (!firstResponseObserved.element) {
            firstResponseObserved.element = true
            composer.isWaitingForFirstChunk = false
        }

        // Null or blank final text sends nothing, but the channel is still closed.
        text?.takeIf(String::isNotBlank)?.let {
            channelFlow.trySend(ContentBlock("text", it, isSpeaking = false))
        }
        channelFlow.close()
    }

    override fun onError(text: String?, error: Throwable) {
        error.printStackTrace()
        // Closing with the error makes the collecting side fail with it rather than finish
        // normally.
        channelFlow.close(error)
    }

    override fun onSensitive() {
        channelFlow.trySend(ContentBlock("text", getMessage("sensitive_response"), isSpeaking = false))
        channelFlow.close()
    }

    override fun metric(tokensIn: Long?, tokensOut: Long?) {
        // A missing count is stored as zero.
        composer.tokensIn = tokensIn ?: 0
        composer.tokensOut = tokensOut ?: 0
    }
}
