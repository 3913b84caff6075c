package cn.lordario.kilo.jetbrains.composer.tools

import cn.lordario.kilo.jetbrains.composer.dto.BrowserSettings
import cn.lordario.kilo.jetbrains.composer.mcp.McpHub
import cn.lordario.kilo.jetbrains.composer.mode.ComposerMode
import com.intellij.openapi.project.Project

/**
 * Context passed to tool description builders.
 * Contains read-only configuration state needed to generate tool descriptions.
 */
data class DescriptionContext(
    val project: Project,
    val cwd: String,
    val supportsComputerUse: Boolean,
    val mcpHub: McpHub,
    val browserSettings: BrowserSettings,
    val mode: ComposerMode,
    val memoryEnabled: Boolean,
    val newTaskRequireTodos: Boolean = false,
    val diffEnabled: Boolean = false,
)
