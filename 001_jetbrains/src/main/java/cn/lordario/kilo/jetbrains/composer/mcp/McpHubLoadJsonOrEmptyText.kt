/*
 * Reads the whole file at the path as UTF-8 text and lets any I/O exception propagate.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import java.nio.file.Files
import java.nio.file.Path

internal class McpHubLoadJsonOrEmptyText(private val path: Path) {
    suspend operator fun invoke(): String = Files.readString(path, Charsets.UTF_8)
}
