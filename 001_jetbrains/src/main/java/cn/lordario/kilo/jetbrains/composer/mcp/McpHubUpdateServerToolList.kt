/*
 * Adds or removes one tool name in a named list under a server entry of an MCP settings JSON file.
 * Any missing file, mcpServers object, server entry or list is created, and the whole document is
 * written back on the IO dispatcher.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path

suspend fun McpHub.updateServerToolList(
    targetPath: Path,
    serverName: String,
    listName: String,
    toolName: String,
    addTool: Boolean,
): Path {
    return withContext(Dispatchers.IO) {
        // Ensure parent dir exists and merge into the existing content
        Files.createDirectories(targetPath.parent)
        // A missing or unreadable file starts from an empty object; content that is not a JSON
        // object throws at asJsonObject.
        val content = runCatching { Files.readString(targetPath) }.getOrDefault("{}")
        val root = JsonParser.parseString(content).asJsonObject
        if (!root.has("mcpServers") || !root["mcpServers"].isJsonObject) {
            root.add("mcpServers", JsonObject())
        }
        val mcpServers = root.getAsJsonObject("mcpServers")
        if (!mcpServers.has(serverName) || !mcpServers[serverName].isJsonObject) {
            // Create minimal stdio server config
            val newConfig = JsonObject().apply {
                addProperty("type", "stdio")
                addProperty("command", "node")
                add("args", JsonArray())
            }
            mcpServers.add(serverName, newConfig)
        }
        val serverConfig = mcpServers.getAsJsonObject(serverName)
        if (!serverConfig.has(listName) || !serverConfig[listName].isJsonArray) {
            serverConfig.add(listName, JsonArray())
        }
        val arr = serverConfig.getAsJsonArray(listName)
        // For a list ["a","b"], removing "b" finds index 1 and drops it, while adding "a" again
        // changes nothing, so no duplicates appear.
        val idx = arr.indexOfString(toolName)
        if (addTool && idx == -1) arr.add(toolName)
        else if (!addTool && idx != -1) arr.remove(idx)

        // writeString returns the target path, which becomes the function's result.
        Files.writeString(targetPath, gson.toJson(root))
    }
}

private fun JsonArray.indexOfString(v: String): Int {
    for (i in 0 until this.size()) {
        val el = this[i]
        if (el.isJsonPrimitive && el.asJsonPrimitive.isString && el.asString == v) return i
    }
    return -1
}
