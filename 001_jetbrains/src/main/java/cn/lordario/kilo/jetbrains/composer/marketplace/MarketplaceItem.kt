/*
 * Flat data holder for a marketplace entry. It has the same fields as BaseMarketplaceItem but does
 * not declare that interface, and it adds optional content, url and parameters.
 */
package cn.lordario.kilo.jetbrains.composer.marketplace

import com.google.gson.JsonElement

/**
 * The type is a plain String rather than MarketplaceItemType. The content is a raw Gson
 * JsonElement, so its shape is left to whatever reads it.
 */
data class MarketplaceItem(
    val type: String,
    val id: String,
    val name: String,
    val description: String,
    val author: String? = null,
    val authorUrl: String? = null,
    val tags: List<String>? = null,
    val prerequisites: List<String>? = null,
    val content: JsonElement? = null,
    val url: String? = null,
    val parameters: List<McpParameter>? = null
)
