/*
 * Watches document saves and, when the saved document is the global or project MCP settings file,
 * validates its text and refreshes the hub's servers, reporting progress and errors through hub
 * notifications. All of this work runs in a coroutine launched on the hub's scope, so the save
 * itself does not wait for it.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonSyntaxException
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.util.io.FileUtil
import kotlinx.coroutines.launch

class McpHubSettingsFileListener(private val hub: McpHub) : FileDocumentManagerListener {
    override fun beforeDocumentSaving(document: Document) {
        hub.scope.launch {
            val file = FileDocumentManager.getInstance().getFile(document) ?: return@launch
            val path = FileUtil.toSystemIndependentName(file.path)
            val globalPath = FileUtil.toSystemIndependentName(hub.getMcpSettingsFilePath())
            val projectPath = hub.getProjectMcpSettingsFilePath()?.let { FileUtil.toSystemIndependentName(it) }
            // Both sides use forward slashes, so a Windows path with backslashes still matches;
            // the project path is only compared when the hub returns one.
            val isSettingsFile = (path == globalPath) || (projectPath != null && path == projectPath)
            if (!isSettingsFile) return@launch
            try {
                // Only reload the servers when the saved text is valid settings
                hub.validateMcpSettingsFile(document.text)?.let {
                    try {
                        hub.notify("Updating MCP servers…")
                        hub.refreshServersDebounced()
                        hub.notify("MCP servers updated")
                    } catch (e: Exception) { e.printStackTrace(); notifyAndLogError("Failed to process MCP settings change", e) }
                }
            } catch (e: JsonSyntaxException) {
                // A JSON syntax error skips the refresh, but the webview still gets a
                // server-change notice and the user sees the parse message.
                hub.notifyWebviewOfServerChanges()
                hub.notify("Invalid MCP settings format: ${e.message}")
            } catch (e: Exception) { e.printStackTrace(); notifyAndLogError("Failed to process MCP settings change", e) }
        }
    }

    private fun notifyAndLogError(message: String, e: Exception) {
        hub.notify(message)
        hub.logger.info(message, e)
    }
}
