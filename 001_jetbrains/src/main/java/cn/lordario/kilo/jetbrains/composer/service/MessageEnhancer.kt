package cn.lordario.kilo.jetbrains.composer.service

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.getComposerPrompt
import cn.lordario.kilo.jetbrains.composer.Composer
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.services.GenerationCallbacks

/**
 * Service for enhancing user messages using the Kilo API with streaming support
 */
object MessageEnhancer {
    private val logger = Logger.getInstance("MessageEnhancer")

    /**
     * Enhance the user's message content using the Kilo API with streaming support
     * @param text The user's input text to enhance
     * @param includeHistory Whether to include task history context (default: true)
     * @param currentComposer Optional composer context for history extraction
     * @param callbacks Callbacks for handling streaming responses
     * @return Unit - results are handled via callbacks
     */
    suspend fun enhanceMessage(
        text: String,
        includeHistory: Boolean = true,
        currentComposer: Composer? = null,
        callbacks: GenerationCallbacks
    ) {
        // Any failure while building the prompt or starting the stream goes to callbacks.onError
        // with a null first argument and is not rethrown.
        try {
            // Build enhancement prompt with task history context
            val enhancementPrompt = buildEnhancementPrompt(text, includeHistory, currentComposer)

            logger.debug("Enhancing prompt (stream) with history=${includeHistory}, length=${enhancementPrompt.length}")

            // Use SingleStreamHandler to stream the enhancement through the callback interface
            SingleStreamHandler.streamPrompt(enhancementPrompt, callbacks)

        } catch (e: Exception) {
            logger.error("Failed to enhance message (stream)", e)
            callbacks.onError(null, e)
        }
    }

    /**
     * Build the enhancement prompt including task history context
     */
    private fun buildEnhancementPrompt(text: String, includeHistory: Boolean, currentComposer: Composer?): String {
        val enhancementTemplate = getComposerPrompt("enhance.prompt")

        // History is used only when the flag is set and a composer is given. Otherwise the prompt
        // is the bare template.
        val historyContext = if (includeHistory && currentComposer != null) {
            extractTaskHistory(currentComposer)
        } else {
            null
        }

        // History, when present, comes before the filled template, split off by a --- line.
        return if (historyContext != null) {
            // The template takes text as its format argument, so a literal percent sign in the
            // template must be written as %%. A percent sign in text needs nothing.
            val promptWithContent = enhancementTemplate.format(text)
            "Here is the conversation history for context:\n\n$historyContext\n\n---\n\n$promptWithContent"
        } else {
            enhancementTemplate.format(text)
        }
    }

    /**
     * Extract task history from the current composer to provide context for enhancement
     */
    private fun extractTaskHistory(composer: Composer): String? {
        val messages = composer.composerMessages

        if (messages.isEmpty()) return null

        // Extract relevant conversation history (assistant text and non-blank user messages)
        val relevantMessages = messages
            .filter { msg ->
                msg.type == "say" && msg.say == ClineSay.text ||
                        msg.type == "ask" && msg.text?.isNotBlank() == true
            }
            .takeLast(10) // Get last 10 meaningful exchanges

        // takeLast(10) keeps the ten most recent matching messages in their original order. For
        // example, 25 matches leave messages 16 to 25.
        if (relevantMessages.isEmpty()) return null

        // Format the history for context
        return relevantMessages.joinToString("\n\n") { msg ->
            val role = if (msg.type == "ask") "User" else "Assistant"
            // A null text gives an empty line body, such as "Assistant: ".
            val content = msg.text?.trim() ?: ""
            "$role: $content"
        }
    }

    /**
     * Clean up the enhanced text by removing common issues
     */
    private fun cleanEnhancedText(text: String): String {
        var cleaned = text.trim()

        // Remove surrounding quotes if present
        if (cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
            // One character is cut from each end. For example, "hi" in quotes becomes hi.
            cleaned = cleaned.substring(1, cleaned.length - 1)
        } else if (cleaned.startsWith("'") && cleaned.endsWith("'")) {
            cleaned = cleaned.substring(1, cleaned.length - 1)
        }

        // Remove surrounding triple quotes if present
        if (cleaned.startsWith("\"\"\"") && cleaned.endsWith("\"\"\"")) {
            cleaned = cleaned.substring(3, cleaned.length - 3)
        }

        // Trimmed again because whitespace inside the removed quotes is now at the ends.
        return cleaned.trim()
    }
}
