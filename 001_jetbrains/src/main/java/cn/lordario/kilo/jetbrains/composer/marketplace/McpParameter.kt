package cn.lordario.kilo.jetbrains.composer.marketplace

/**
 * Configurable parameter for MCP setup
 */
data class McpParameter(
    val name: String,
    val key: String,
    val placeholder: String? = null,
    val optional: Boolean = false
)
