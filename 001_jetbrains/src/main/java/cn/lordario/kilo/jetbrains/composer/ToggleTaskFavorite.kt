package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import cn.lordario.kilo.jetbrains.services.handleError
import com.intellij.ui.jcef.JBCefBrowser

/**
 * Toggle favorite status for a task
 */
suspend fun ComposerProvider.toggleTaskFavorite(taskId: String, browser: JBCefBrowser, requestId: String) {
    // Any exception from storage, the version bump or posting state reaches the webview through
    // handleError with this request id.
    try {
        val taskInfo = ComposerTaskStorage.instance.getTask(taskId)
        // An unknown task is only logged; handleError is not called for it.
        if (taskInfo == null) {
            logger.warn("toggleTaskFavorite: task not found: $taskId")
            return
        }

        // Toggle favorite status
        taskInfo.historyItem.isFavorited = !taskInfo.historyItem.isFavorited

        // Save the updated task
        ComposerTaskStorage.instance.putTask(taskInfo)

        // Bump the task history version
        taskHistoryVersion.incrementAndGet()

        // Post updated state to webview
        postStateToWebview(browser)

        // Logs the flipped value, which is the new state.
        logger.info("Toggled favorite for task $taskId: ${taskInfo.historyItem.isFavorited}")
    } catch (e: Exception) {
        logger.error("Failed to toggle task favorite for $taskId", e)
        handleError(browser, "toggleTaskFavorite", requestId, null, e.message)
    }
}
