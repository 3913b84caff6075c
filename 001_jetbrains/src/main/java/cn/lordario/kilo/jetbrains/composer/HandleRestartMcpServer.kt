/*
 * Restarts the MCP server connection named by the message's `text` field; a missing `text` does
 * nothing and sends no reply.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.services.handleError

import com.google.gson.JsonObject
import com.intellij.ui.jcef.JBCefBrowser

internal class HandleRestartMcpServer(
    private val msgJsonObject: JsonObject,
    private val provider: ComposerProvider,
    private val browser: JBCefBrowser,
    private val requestId: String
) {
    suspend fun run() {
        try {
            // A non-string `text` makes `asString` throw, which lands in the catch and reports a
            // `restartMcpServer` error with the request id.
            val text = msgJsonObject.get("text")?.asString
            if (text != null) {
                provider.mcpHub.restartConnection(text)
            }
        } catch (e: Exception) {
            provider.logger.error("Failed to restart MCP server", e)
            handleError(browser, "restartMcpServer", requestId, null, e.message)
        }
    }
}
