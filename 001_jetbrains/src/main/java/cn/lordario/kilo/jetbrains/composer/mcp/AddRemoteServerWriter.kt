/*
 * Serializes the settings object with the hub's Gson and writes it to settingsPath as UTF-8,
 * creating or truncating the file, then returns that path.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonObject

import java.nio.file.Files
import java.nio.file.Path

import kotlin.text.Charsets

internal class AddRemoteServerWriter(
    private val settingsPath: Path,
    private val hub: McpHub,
    private val settings: JsonObject,
) {
    suspend fun writeSettings(): Path {
        return Files.writeString(
            settingsPath,
            hub.gson.toJson(settings),
            Charsets.UTF_8,
        )
    }
}
