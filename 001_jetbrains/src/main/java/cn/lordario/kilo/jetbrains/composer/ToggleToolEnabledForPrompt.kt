/*
 * Turns one MCP tool on or off for prompts by passing the message's serverName, source, toolName
 * and isEnabled to McpHub, naming the "disabledTools" list; any exception is logged and sent back
 * through handleError.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.services.handleError
import com.google.gson.JsonObject
import com.intellij.ui.jcef.JBCefBrowser

/**
 * Toggle tool enabled for prompt
 */
suspend fun ComposerProvider.toggleToolEnabledForPrompt(
    msgJsonObject: JsonObject,
    browser: JBCefBrowser,
    requestId: String,
) {
    try {
        val serverName = msgJsonObject["serverName"]?.asString
        val source = msgJsonObject["source"]?.asString
        val toolName = msgJsonObject["toolName"]?.asString
        val isEnabled = msgJsonObject["isEnabled"]?.asBoolean
        // If any of the four fields is missing, the call returns quietly without reaching McpHub.
        if (serverName == null || source == null || toolName == null || isEnabled == null) return

        mcpHub.toggleToolEnabledForPrompt(
          serverName,
          source,
          toolName,
          "disabledTools",
          isEnabled
        )
    } catch (e: Exception) {
        logger.error("Failed to toggle tool enabled for prompt", e)
        handleError(browser, "toggleToolEnabledForPrompt", requestId, null, e.message)
    }
}
