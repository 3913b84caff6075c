package cn.lordario.kilo.jetbrains.composer.marketplace

/**
 * Installation method information
 */
data class McpInstallationMethod(
    val name: String,
    val content: String,
    val parameters: List<McpParameter>? = null,
    val prerequisites: List<String>? = null
)
