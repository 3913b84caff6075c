/*
 * Deletes a single task on webview request. A favorited task is refused with a warning
 * notification. Otherwise the task is removed from ComposerTaskStorage, the active composer task
 * is cleared if it is the one deleted, the history version is bumped and fresh state is posted to
 * the browser. Failures are logged, reported to the webview through handleError with the
 * requestId, and shown as an error notification.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import cn.lordario.kilo.jetbrains.services.handleError
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.jcef.JBCefBrowser

suspend fun ComposerProvider.handleDeleteTaskWithId(taskId: String,
                                            browser: JBCefBrowser,
                                            requestId: String) {
    try {
        // Check if task is favorited
        val taskInfo = ComposerTaskStorage.getInstance().getTask(taskId)
        if (taskInfo?.historyItem?.isFavorited == true) {
            // Notifications are built inside invokeLater so they run on the application's UI
            // thread rather than the coroutine's thread.
            ApplicationManager.getApplication().invokeLater {
                NotificationGroupManager.getInstance()
                    .getNotificationGroup("Composer")
                    .createNotification(
                        "Cannot Delete Favorited Task",
                        "Please unfavorite the task before deleting it.",
                        NotificationType.WARNING
                    )
                    .notify(project)
            }
            // This return sends nothing to the webview, so the user sees only the notification.
            return
        }
        
        ComposerTaskStorage.getInstance().removeTask(taskId)
        
        if (composer.taskId == taskId) {
            // Unlike the batch path, an exception here aborts the handler and is reported as a
            // failed delete, although the task was already removed from storage.
            composer.clearTask(browser)
        }
        
        taskHistoryVersion.incrementAndGet()
        postStateToWebview(browser)
        
        logger.info("Successfully deleted task: $taskId")
    } catch (e: Exception) {
        logger.error("Failed to delete task $taskId", e)
        
        handleError(browser, "deleteTaskWithId", requestId, null, e.message)
        
        ApplicationManager.getApplication().invokeLater {
            NotificationGroupManager.getInstance()
                .getNotificationGroup("Composer")
                .createNotification(
                    "Failed to Delete Task",
                    e.message ?: "An error occurred while deleting the task.",
                    NotificationType.ERROR
                )
                .notify(project)
        }
    }
}
