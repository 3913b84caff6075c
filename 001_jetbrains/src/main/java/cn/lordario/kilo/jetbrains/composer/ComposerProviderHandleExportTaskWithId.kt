/*
 * Exports one stored task as pretty-printed JSON. The task is looked up in ComposerTaskStorage and
 * serialized with Gson on the calling coroutine. On the UI thread, the user is then offered a save
 * dialog whose default name comes from the task text and timestamp. The file is written, and the
 * outcome is shown only as IDE notifications. Unlike the mode export, no result message is sent to
 * the webview on success, on a write failure or on cancel. Only exceptions raised before the
 * dialog is scheduled reach handleError.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import cn.lordario.kilo.jetbrains.services.handleError

import com.google.gson.GsonBuilder
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.ui.jcef.JBCefBrowser

/**
 * Export a specific task's conversation history to a JSON file.
 */
internal suspend fun ComposerProvider.handleExportTaskWithId(
    taskId: String,
    browser: JBCefBrowser,
    requestId: String
) {
    try {
        val storage = ComposerTaskStorage.getInstance()
        val taskInfo = storage.getTask(taskId)

        // A missing task gets a warning notification and an early return. handleError is not
        // called, so the request gets no error response.
        if (taskInfo == null) {
            logger.warn("exportTaskWithId: task not found: $taskId")
            ApplicationManager.getApplication().invokeLater {
                NotificationGroupManager.getInstance()
                    .getNotificationGroup("Composer")
                    .createNotification("Export Failed", "Task not found.", NotificationType.WARNING)
                    .notify(project)
            }
            return
        }

        // Serializing before scheduling the dialog means a Gson failure is handled by the outer
        // catch and handleError.
        val json = GsonBuilder()
            .setPrettyPrinting()
            .create()
            .toJson(taskInfo)

        // Show file chooser
        ApplicationManager.getApplication().invokeLater {
            val fileChooser = FileChooserFactory.getInstance().createSaveFileDialog(
                FileSaverDescriptor("Export Task", "Export task conversation to JSON file", "json"),
                project
            )

            // Only the first 30 characters are kept, and each character outside ASCII letters and
            // digits becomes "_". For example, "Fix bug #12 in parser" becomes
            // "Fix_bug__12_in_parser".
            val safeTaskName = taskInfo.historyItem.task
                .take(30)
                .replace(Regex("[^a-zA-Z0-9]"), "_")
            // Continuing the example, the suggested name is
            // "task_Fix_bug__12_in_parser_<ts>.json", where <ts> is the history item's timestamp.
            val defaultFileName = "task_${safeTaskName}_${taskInfo.historyItem.ts}.json"

            val selectedFile = fileChooser.save(defaultFileName)

            if (selectedFile != null) {
                try {
                    val targetFile = selectedFile.file
                    targetFile.writeText(json)

                    // Show notification
                    NotificationGroupManager.getInstance()
                        .getNotificationGroup("Composer")
                        .createNotification(
                            "Export Successful",
                            "Task exported to: ${selectedFile.file.absolutePath}",
                            NotificationType.INFORMATION
                        )
                        .notify(project)

                    logger.info("Successfully exported task $taskId to ${selectedFile.file.absolutePath}")
                } catch (e: Exception) {
                    // Write errors must be caught here, because the outer try has already returned
                    // by the time this block runs.
                    logger.error("Failed to write export file", e)
                    NotificationGroupManager.getInstance()
                        .getNotificationGroup("Composer")
                        .createNotification(
                            "Export Failed",
                            e.message ?: "Failed to write file.",
                            NotificationType.ERROR
                        )
                        .notify(project)
                }
            }
            // User cancelled - no response needed
        }
    } catch (e: Exception) {
        logger.error("Failed to export task $taskId", e)
        handleError(browser, "exportTaskWithId", requestId, null, e.message)
    }
}
