/*
 * Builds the path from the user.home property and creates it, with any missing parent directories,
 * before returning it.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import java.nio.file.Files
import java.nio.file.Paths

import kotlinx.coroutines.CoroutineScope

/**
 * 返回 mcp_servers_dir 路径 ~/Documents/CodeRider-Kilo/MCP，必要时创建该目录。
 * 若获取或创建失败，返回未展开的默认路径字符串 "~/Documents/CodeRider-Kilo/MCP"。
 */
internal suspend fun CoroutineScope.createMcpServersDirectory(): String {
    return try {
        val documentsDir = Paths.get(System.getProperty("user.home"), "Documents")
        val targetDir = documentsDir.resolve("CodeRider-Kilo").resolve("MCP")
        // This call succeeds when the directory already exists; any exception, including a
        // permission failure, falls through to the fallback string.
        Files.createDirectories(targetDir)
        targetDir.toString()
    } catch (_: Exception) {
        "~/Documents/CodeRider-Kilo/MCP"
    }
}
