/*
 * Exports a mode as YAML, and reports the result both to the webview, as an exportModeResult
 * message, and as an IDE notification. The mode is converted with modeManager on the calling
 * coroutine. The save dialog and the file write then run later on the UI thread through
 * invokeLater. A failure while converting goes to handleError with the request id. A failure while
 * writing is caught inside the scheduled block, and a cancelled dialog sends success=false with
 * error "cancelled".
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.mode.ComposerMode
import cn.lordario.kilo.jetbrains.services.handleError

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.ui.jcef.JBCefBrowser

/**
 * Export a custom mode to YAML file.
 */
internal suspend fun ComposerProvider.handleExportMode(
    mode: ComposerMode,
    modeSlug: String,
    browser: JBCefBrowser,
    requestId: String
) {
    // This try covers only the YAML conversion and the scheduling of the dialog block. Exceptions
    // thrown later inside the invokeLater lambda never reach the outer catch.
    try {
        // Get YAML representation
        val yaml = modeManager.exportModeWithYaml(mode)

        // Show file chooser
        ApplicationManager.getApplication().invokeLater {
            val fileChooser = FileChooserFactory.getInstance().createSaveFileDialog(
                FileSaverDescriptor("Export Mode", "Export Mode to YAML file", "yaml"),
                project
            )

            // For example, the slug "coder" gives the suggested name "coder-export.yaml".
            val defaultFileName = "$modeSlug-export.yaml"
            // The dialog is modal. It returns null when the user cancels, which leads to the else
            // branch.
            val selectedFile = fileChooser.save(defaultFileName)

            if (selectedFile != null) {
                try {
                    val targetFile = selectedFile.file
                    // Kotlin's writeText writes UTF-8 and replaces any existing content of the
                    // chosen file.
                    targetFile.writeText(yaml)

                    // Notify webview of success
                    postMessageToWebview(
                        mapOf(
                            "type" to "exportModeResult",
                            "success" to true,
                            "slug" to modeSlug
                        )
                    )

                    // Show notification
                    NotificationGroupManager.getInstance()
                        .getNotificationGroup("Composer")
                        .createNotification(
                            "Export Successful",
                            "Mode exported to: ${selectedFile.file.absolutePath}",
                            NotificationType.INFORMATION
                        )
                        .notify(project)

                    logger.info("Successfully exported mode $modeSlug to ${selectedFile.file.absolutePath}")
                } catch (e: Exception) {
                    // A write failure is logged and notified, and the webview gets exportModeResult
                    // with success=false.
                    logger.error("Failed to write export file", e)
                    // An exception without a message still yields a readable error string, both
                    // here and in the notification below.
                    postMessageToWebview(
                        mapOf(
                            "type" to "exportModeResult",
                            "success" to false,
                            "error" to (e.message ?: "Failed to write file.")
                        )
                    )
                    NotificationGroupManager.getInstance()
                        .getNotificationGroup("Composer")
                        .createNotification(
                            "Export Failed",
                            e.message ?: "Failed to write file.",
                            NotificationType.ERROR
                        )
                        .notify(project)
                }
            } else {
                // User cancelled
                postMessageToWebview(
                    mapOf(
                        "type" to "exportModeResult",
                        "success" to false,
                        "error" to "cancelled"
                    )
                )
            }
        }
    } catch (e: Exception) {
        logger.error("Failed to export mode $modeSlug", e)
        // This path answers only through handleError, tagged "exportMode" and the request id. No
        // exportModeResult message is posted.
        handleError(browser, "exportMode", requestId, null, e.message)
    }
}
