/*
 * Immutable data class holding one MCP listing: identifiers, links, display text, tags, popularity
 * counts, and timestamps kept as plain strings.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

/**
 * Only readmeContent and llmsInstallationContent can be omitted; they default to null, and every
 * other field must be passed.
 */
data class McpMarketplaceItem(
    val mcpId: String,
    val githubUrl: String,
    val name: String,
    val author: String,
    val description: String,
    val codiconIcon: String,
    val logoUrl: String,
    val category: String,
    val tags: List<String>,
    val requiresApiKey: Boolean,
    val readmeContent: String? = null,
    val llmsInstallationContent: String? = null,
    val isRecommended: Boolean,
    val githubStars: Int,
    val downloadCount: Int,
    val createdAt: String,
    val updatedAt: String,
    val lastGithubSync: String,
)
