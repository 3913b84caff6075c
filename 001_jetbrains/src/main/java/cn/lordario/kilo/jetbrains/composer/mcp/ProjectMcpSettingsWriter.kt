/*
 * Writes a project settings file containing only an empty mcpServers object as UTF-8, replacing
 * any existing content, and returns the written path.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.config.CockpitConfiguration

import java.nio.file.Files
import java.nio.file.Path

import kotlin.text.Charsets

internal class ProjectMcpSettingsWriter(private val settingsPath: Path) {
    suspend fun writeSettings(): Path {
        CockpitConfiguration.getInstance().state.coderiderServerHost
        val content = "{\n" +
                "    \"mcpServers\": {\n" +
                "    }\n" +
                "}"
        return Files.writeString(settingsPath, content, Charsets.UTF_8)
    }
}
