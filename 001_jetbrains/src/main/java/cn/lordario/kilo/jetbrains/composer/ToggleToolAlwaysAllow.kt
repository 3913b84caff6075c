/*
 * Sets or clears the always-allow flag of one tool on an MCP server from a webview message,
 * passing serverName, source, toolName and alwaysAllow to McpHub; any exception is logged and
 * reported back through handleError.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.services.handleError
import com.google.gson.JsonObject
import com.intellij.ui.jcef.JBCefBrowser

/**
 * Toggle tool always allow
 */
suspend fun ComposerProvider.toggleToolAlwaysAllow(
    msgJsonObject: JsonObject,
    browser: JBCefBrowser,
    requestId: String,
) {
  try {
    val serverName = msgJsonObject["serverName"]?.asString
    val source = msgJsonObject["source"]?.asString
    val toolName = msgJsonObject["toolName"]?.asString
    val shouldAllow = msgJsonObject["alwaysAllow"]?.asBoolean
    // If any of the four fields is missing, the call ends silently with no error reply.
    if (serverName == null || source == null || toolName == null || shouldAllow == null) return

    mcpHub.toggleToolAlwaysAllow(
      serverName,
      source,
      toolName,
      shouldAllow
    )
  } catch (e: Exception) {
    logger.error("Failed to toggle always allow for tool ${msgJsonObject["toolName"]?.asString}: ${e.message}", e)
    handleError(browser, "toggleToolAlwaysAllow", requestId, null, e.message)
  }
}
