/*
 * Deletes one server entry from a settings file's mcpServers object; it writes the file and
 * notifies the IDE only when the entry existed, and returns whether it did.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets

internal suspend fun McpHub.removeServerEntryFromFile(path: Path, serverName: String): Boolean {
    // An unreadable file becomes an empty object and so returns false below; malformed JSON still
    // throws.
    val content = runCatching { Files.readString(path, Charsets.UTF_8) }.getOrDefault("{}")
    val root = JsonParser.parseString(content).asJsonObject
    // A missing or non-object mcpServers key leaves nothing to remove.
    if (!root.has("mcpServers") || !root["mcpServers"].isJsonObject) return false

    val mcpServers = root.getAsJsonObject("mcpServers")
    val existed = mcpServers.has(serverName)
    if (existed) {
        mcpServers.remove(serverName)
        // The whole root is serialized again, so keys outside this entry are kept.
        Files.writeString(path, gson.toJson(root), Charsets.UTF_8)
        notifyJetBrainsFileChanged(path)
    }
    return existed
}
