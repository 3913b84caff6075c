/*
 * Reports whether the JSON file at globalFile lists serverName as a key of its mcpServers object.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets

internal suspend fun hasServerInGlobalFile(globalFile: Path, serverName: String): Boolean {
    // A missing file, malformed JSON or a non-object root all yield false instead of throwing.
    return runCatching {
        val txt = Files.readString(globalFile, Charsets.UTF_8)
        JsonParser.parseString(txt).asJsonObject
            .getAsJsonObject("mcpServers")
            ?.has(serverName)
            ?: false
    }.getOrElse { false }
}
