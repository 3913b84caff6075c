/*
 * Returns the whole file at filePath as UTF-8 text; read errors reach the caller.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets

internal suspend fun readMcpSettingsContent(filePath: String): String {
    return Files.readString(Path.of(filePath), Charsets.UTF_8)
}
