package cn.lordario.kilo.jetbrains.composer.marketplace

import com.google.gson.JsonElement

/**
 * MCP marketplace item
 */
data class McpMarketplaceItem(
    override val type: String = "mcp",
    override val id: String,
    override val name: String,
    override val description: String,
    override val author: String? = null,
    override val authorUrl: String? = null,
    override val tags: List<String>? = null,
    override val prerequisites: List<String>? = null,
    val url: String,
    val content: JsonElement,
    val parameters: List<McpParameter>? = null
) : BaseMarketplaceItem
