/*
 * Opens MCP settings through the hub, at project level when projectLevel is true, with the
 * message's optional server name.
 */
package cn.lordario.kilo.jetbrains.composer

import com.google.gson.JsonObject

suspend fun ComposerProvider.handleOpenMcpSettings(msgJsonObject: JsonObject, projectLevel: Boolean) {
    val serverName: String? = msgJsonObject.get("serverName")?.asString
    mcpHub.openMcpSettings(projectLevel, serverName)
}
