/*
 * Sets a server's disabled flag in a JSON settings file and makes sure its autoApprove entry is an
 * array, then writes the whole file back and reports the change.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets

internal fun McpHub.writeMcpServerConfig(path: Path, serverName: String, disabled: Boolean) {
    Files.createDirectories(path.parent)
    val content = try { Files.readString(path, Charsets.UTF_8) } catch (e: Throwable) { "{}" }
    val config = JsonParser.parseString(content).asJsonObject
    val mcpServers = if (config.has("mcpServers") && config["mcpServers"].isJsonObject) config.getAsJsonObject("mcpServers") else JsonObject().also { config.add("mcpServers", it) }
    // If the server is absent or is not an object, the method returns before writing, so the file
    // stays unchanged.
    if (!mcpServers.has(serverName)) return
    val serverConfig = if (mcpServers.has(serverName) && mcpServers[serverName].isJsonObject) mcpServers.getAsJsonObject(serverName) else return
    serverConfig.addProperty("disabled", disabled)
    if (!serverConfig.has("autoApprove") || !serverConfig["autoApprove"].isJsonArray) {
        serverConfig.add("autoApprove", JsonArray())
    }
    Files.writeString(path, gson.toJson(config), Charsets.UTF_8)
    notifyJetBrainsFileChanged(path)
}
