package cn.lordario.kilo.jetbrains.composer.mcp

/**
 * Error messages for the global and the project MCP configuration
 */
data class McpConfigErrors(
    var global: String? = null,
    var project: String? = null,
)
