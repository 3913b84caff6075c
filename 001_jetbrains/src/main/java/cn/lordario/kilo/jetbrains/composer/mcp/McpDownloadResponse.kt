package cn.lordario.kilo.jetbrains.composer.mcp

/**
 * Response structure for MCP download endpoint
 */
data class McpDownloadResponse(
    val mcpId: String,
    val githubUrl: String,
    val name: String,
    val author: String,
    val description: String,
    val readmeContent: String,
    val llmsInstallationContent: String,
    val requiresApiKey: Boolean,
)
