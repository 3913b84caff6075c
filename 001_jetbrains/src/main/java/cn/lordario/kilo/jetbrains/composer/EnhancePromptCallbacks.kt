/*
 * Relays prompt-enhancement results to the webview, with each callback posting an "enhancedPrompt"
 * message through the provider. Streaming updates and the final result include the text. The error
 * and sensitive outcomes post the same message type with no text field. Errors also log with the
 * throwable and raise an IDE notification.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.services.GenerationCallbacks
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager

/**
 * Callback handler for prompt enhancement - sends enhanced prompts back to webview.
 */
class EnhancePromptCallbacks(private val provider: ComposerProvider) : GenerationCallbacks {

    /**
     * Forwards each partial text unchanged; reasonText is never sent.
     */
    override fun onChange(text: String, reasonText: String?) {
        // Send incremental updates to webview
        provider.postMessageToWebview(
            mapOf(
                "type" to "enhancedPrompt",
                "text" to text
            )
        )
    }

    override fun onComplete(text: String?, reasonText: String?) {
        // A null final result becomes an empty string, so the message always carries a text field.
        val finalText = text.orEmpty()
        provider.logger.info("Enhanced prompt complete (${finalText.length} chars)")
        provider.postMessageToWebview(
            mapOf(
                "type" to "enhancedPrompt",
                "text" to finalText
            )
        )
    }

    override fun onError(text: String?, error: Throwable) {
        provider.logger.error("Failed to enhance prompt", error)

        // Notify webview of failure
        provider.postMessageToWebview(
            mapOf(
                "type" to "enhancedPrompt"
            )
        )

        // Show user-friendly error
        ApplicationManager.getApplication().invokeLater {
            // Runs later on the application thread, and uses a generic message when the throwable
            // has none.
            NotificationGroupManager.getInstance()
                .getNotificationGroup("CodeRider-Kilo")
                .createNotification(
                    "Failed to enhance prompt",
                    error.message ?: "Unknown error occurred",
                    NotificationType.ERROR
                )
                .notify(provider.project)
        }
    }

    /**
     * The webview gets the same text-less message as onError, but this only logs a warning and
     * shows no notification.
     */
    override fun onSensitive() {
        provider.logger.warn("Enhance prompt flagged as sensitive")

        // Notify webview of failure
        provider.postMessageToWebview(
            mapOf(
                "type" to "enhancedPrompt"
            )
        )
    }
}
