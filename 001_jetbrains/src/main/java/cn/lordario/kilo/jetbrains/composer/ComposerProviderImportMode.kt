/*
 * Imports a mode from a YAML file the user picked and reports the outcome twice: as an
 * "importModeResult" message to the webview and as an IDE notification. Directories are rejected
 * before anything is read; otherwise the text goes to modeManager.importModeWithRules. On success
 * a "state" message carrying every custom mode is posted first, so the webview list is current
 * when the success result arrives.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.dto.ProviderState
import com.intellij.notification.NotificationType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil

/**
 * Import a mode from the first selected YAML file and report the result to the webview.
 */
internal suspend fun ComposerProvider.importModeFromFiles(files: Array<VirtualFile>, source: String) {
    // This index sits outside the try, so an empty array throws to the caller; callers must pass
    // at least one file.
    val file = files[0]
    try {
        if (file.isDirectory) {
            val errorMessage = "Invalid YAML format: File is a directory."
            postMessageToWebview(
                mapOf(
                    "type" to "importModeResult",
                    "success" to false,
                    "error" to errorMessage
                )
            )
            modeManager.notify("Import Failed", errorMessage, NotificationType.ERROR)
            return
        }

        val yamlContent = VirtualFileUtil.readText(file)
        // Failure comes back as a returned error object rather than a throw; null means the import
        // succeeded.
        val error = modeManager.importModeWithRules(yamlContent, source)

        if (error != null) {
            postMessageToWebview(
                mapOf(
                    "type" to "importModeResult",
                    "success" to false,
                    "error" to error.message
                )
            )
            // The notification falls back to empty text when the message is null, while the
            // webview message carries the null as is.
            modeManager.notify("Import Failed", error.message ?: "", NotificationType.ERROR)
            return
        }

        val customModes = modeManager.getAllCustomModes()
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to ProviderState(customModes = customModes)
            )
        )
        postMessageToWebview(
            mapOf(
                "type" to "importModeResult",
                "success" to true
            )
        )
        modeManager.notify("Import Successful", "", NotificationType.INFORMATION)
    } catch (e: Exception) {
        // Read or import exceptions are reported exactly like a returned error.
        postMessageToWebview(
            mapOf(
                "type" to "importModeResult",
                "success" to false,
                "error" to e.message
            )
        )
        modeManager.notify("Import Failed", e.message ?: "", NotificationType.ERROR)
    }
}
