/*
 * Reads the whole file as one UTF-8 string and lets any read exception reach the caller.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.readToolsConfig(configPath: Path): String {
    return Files.readString(configPath, Charsets.UTF_8)
}
