/*
 * Adds or removes tool names in a server's autoApprove list in a JSON settings file, then writes
 * the file back and reports the change. The file is parsed into one tree, the server entry is
 * found and its array is edited in place, and the whole tree is serialized at the end.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets

internal fun McpHub.writeAutoApprove(path: Path, serverName: String, toolNames: List<String>, shouldAllow: Boolean) {
    Files.createDirectories(path.parent)
    // A missing or unreadable file is read as an empty object.
    val content = try { Files.readString(path, Charsets.UTF_8) } catch (e: Throwable) { "{}" }
    val root = JsonParser.parseString(content).asJsonObject
    val mcpServers = if (root.has("mcpServers") && root["mcpServers"].isJsonObject) root.getAsJsonObject("mcpServers") else JsonObject().also { root.add("mcpServers", it) }
    // If the server is not already listed, the method returns before writing, so the file stays as
    // it was.
    if (!mcpServers.has(serverName)) return
    val serverConfig = if (mcpServers.has(serverName) && mcpServers[serverName].isJsonObject) mcpServers.getAsJsonObject(serverName) else return
    val autoApprove = if (serverConfig.has("autoApprove") && serverConfig["autoApprove"].isJsonArray) serverConfig.getAsJsonArray("autoApprove") else JsonArray().also { serverConfig.add("autoApprove", it) }
    // Index of the first string element equal to v, or -1
    fun idxOf(arr: JsonArray, v: String): Int { for (i in 0 until arr.size()) { val el = arr[i]; if (el.isJsonPrimitive && el.asJsonPrimitive.isString && el.asString == v) return i }; return -1 }
    toolNames.forEach { tool ->
        val idx = idxOf(autoApprove, tool)
        // For example, allowing [a, b] when the list holds [a] adds only b. Disallowing a name
        // removes only its first matching entry.
        if (shouldAllow && idx == -1) autoApprove.add(tool) else if (!shouldAllow && idx != -1) autoApprove.remove(idx)
    }
    Files.writeString(path, gson.toJson(root), Charsets.UTF_8)
    notifyJetBrainsFileChanged(path)
}
