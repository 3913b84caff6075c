/*
 * Holds one marketplace mode entry: the shared BaseMarketplaceItem fields plus its content text.
 */
package cn.lordario.kilo.jetbrains.composer.marketplace

/**
 * Only id, name, description and content have no defaults, and type defaults to "mode".
 */
data class ModeMarketplaceItem(
    override val type: String = "mode",
    override val id: String,
    override val name: String,
    override val description: String,
    override val author: String? = null,
    override val authorUrl: String? = null,
    override val tags: List<String>? = null,
    override val prerequisites: List<String>? = null,
    val content: String,
) : BaseMarketplaceItem
