/*
 * Holds the marketplace items that make up an MCP catalog.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

data class McpMarketplaceCatalog(
    val items: List<McpMarketplaceItem>,
)
