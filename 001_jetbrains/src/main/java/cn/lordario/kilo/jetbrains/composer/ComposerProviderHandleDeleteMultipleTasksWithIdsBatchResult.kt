/*
 * Deletes one stored task as part of a batch and returns whether it was removed. Favorited tasks
 * are skipped, and exceptions become false instead of propagating.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import com.intellij.ui.jcef.JBCefBrowser

suspend fun ComposerProvider.batchDeleteTaskWithId(id: String,
                                                        browser: JBCefBrowser): Boolean  {
    return try {
        val taskInfo = ComposerTaskStorage.getInstance().getTask(id)
        if (taskInfo?.historyItem?.isFavorited == true) {
            logger.info("Skip deleting favorited task: $id")
            false
        } else {
            ComposerTaskStorage.getInstance().removeTask(id)

            // If deleting the current task, clear it
            if (composer.taskId == id) {
                // Clearing runs after removeTask, so an error here is swallowed and the call still
                // returns true.
                try {
                    composer.clearTask(browser)
                } catch (e: Exception) {
                    // Failure to clear the current task does not fail the deletion
                }
            }

            // No webview state is posted here, unlike the single-task delete handler.
            taskHistoryVersion.incrementAndGet()
            true
        }
    } catch (e: Exception) {
        logger.warn("Failed to delete task $id: ${e.message}")
        false
    }
}
