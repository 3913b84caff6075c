/*
 * Writes JSON holding an empty mcpServers object to the path, creating the file or replacing its
 * content, and returns the path.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.writeEmptyMcpSettings(settingsPath: Path): Path {
    return Files.writeString(
        settingsPath,
        "{\n  \"mcpServers\": {}\n}",
        Charsets.UTF_8,
    )
}
