/*
 * Refreshes MCP servers for a webview request, passing the message's optional server name to the
 * hub's debounced refresh.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.services.handleError
import com.google.gson.JsonObject
import com.intellij.ui.jcef.JBCefBrowser

suspend fun ComposerProvider.refreshMcpServer(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    try {
        val serverName: String? = msgJsonObject.get("serverName")?.asString
        mcpHub.refreshServersDebounced(serverName)
    } catch (e: Exception) {
        logger.error("Failed to refresh MCP servers", e)
        // Errors are logged and reported to the browser under the caller's request id.
        handleError(browser, "refreshMcpServers", requestId, null, e.message)
    }
}
