/*
 * Asks the hub for a debounced refresh without naming a server, in response to a webview request.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.services.handleError
import com.google.gson.JsonObject
import com.intellij.ui.jcef.JBCefBrowser

suspend fun ComposerProvider.refreshAllMcpServers(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    try {
        val serverName: String? = msgJsonObject.get("serverName")?.asString
        mcpHub.refreshServersDebounced()
    } catch (e: Exception) {
        logger.error("Failed to refresh MCP servers", e)
        // Errors are logged and reported under the request id, with the same action name the
        // single-server handler uses.
        handleError(browser, "refreshMcpServers", requestId, null, e.message)
    }
}
