/*
 * Starts a streaming LLM chat for one prompt, forwards every event to the caller's callbacks and
 * returns the client's cancel function. It sends one user message with streaming and debug on,
 * using the given model or else the current Loom model. A wrapper keeps the last partial text so
 * completion can fall back to it, and it strips surrounding quotes from the final text before
 * passing it on.
 */
package cn.lordario.kilo.jetbrains.composer.service

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.services.GenerationCallbacks
import cn.lordario.kilo.jetbrains.utils.ChatParameters

object SingleStreamHandler {
    private val logger = Logger.getInstance("SingleStreamHandler")

    /**
     * Streaming-only use cases.
     * @param modelConfig 可选的模型配置，如果为null则使用默认Loom模型
     */
    fun streamPrompt(
        promptText: String,
        callbacks: GenerationCallbacks,
        modelConfig: ModelsConfiguration.ModelConfig? = null
    ): () -> Unit {
        // 使用提供的模型配置，或者回退到默认的当前Loom模型
        val model = modelConfig ?: ModelsConfiguration
            .getInstance().getCurrentLoomModel()
        val messages = mutableListOf(Message(Role.user, promptText))
        val params = ChatParameters(
            messages = messages,
            temperature = model.getParams(false)?.temperature?.toDouble(),
            modelId = model.id,
            stream = true,
            debug = true
        )
        // This is the last text seen by onChange, and it is used when onComplete gets a null or
        // blank fullText.
        var latestText = ""
        val wrappedCallbacks = object : GenerationCallbacks {
            override fun onChange(text: String, reasoningText: String?) {
                latestText = text
                callbacks.onChange(text, reasoningText)
            }

            override fun onComplete(fullText: String?, fullReasoningText: String?) {
                val text = fullText?.takeIf { it.isNotBlank() } ?: latestText
                // Only the completed text is cleaned; partial texts reach the caller unchanged.
                val cleanedText = cleanEnhancedText(text)
                callbacks.onComplete(cleanedText, fullReasoningText)
            }

            override fun onError(text: String?, error: Throwable) {
                logger.error("Single stream API error", error)
                callbacks.onError(text, error)
            }

            override fun onSensitive() {
                callbacks.onSensitive()
            }
            override fun metric(inputTokens: Long?, outputTokens: Long?) {
                callbacks.metric(inputTokens, outputTokens)
            }
        }

        return ChatHandler.getLLMClient(model.key).chat(params, wrappedCallbacks)
    }

    /**
     * Trims the text, removes one pair of surrounding triple quotes, then one pair of double or
     * single quotes, and trims again. For example, """'Hi'""" becomes 'Hi' and then Hi.
     */
    private fun cleanEnhancedText(text: String): String {
        var cleaned = text.trim()
        // Simple cleanup of surrounding quotes
        if (cleaned.length >= 6 && cleaned.startsWith("\"\"\"") && cleaned.endsWith("\"\"\"")) {
            cleaned = cleaned.substring(3, cleaned.length - 3)
        }
        if (cleaned.length >= 2 && ((cleaned.startsWith('"') && cleaned.endsWith('"')) || (cleaned.startsWith('\'') && cleaned.endsWith('\'')))) {
            cleaned = cleaned.substring(1, cleaned.length - 1)
        }
        return cleaned.trim()
    }
}
