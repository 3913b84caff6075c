/*
 * Removes an MCP server named in a webview message through mcpHub.deleteServer, and on failure
 * logs the error and reports it to the browser under the given requestId.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.services.handleError
import com.google.gson.JsonObject
import com.intellij.ui.jcef.JBCefBrowser

suspend fun ComposerProvider.deleteMcpServer(msgJsonObject: JsonObject,
                                           browser: JBCefBrowser,
                                           requestId: String) {
    try {
        // A missing serverName or source ends the call with no reply and no error sent back.
        val serverName = msgJsonObject.get("serverName")?.asString ?: return
        val source = msgJsonObject.get("source")?.asString ?: return
        
        mcpHub.deleteServer(serverName, source)
    } catch (e: Exception) {
        logger.error("Failed to delete MCP server", e)
        handleError(browser, "deleteMcpServer", requestId, null, e.message)
    }
}
