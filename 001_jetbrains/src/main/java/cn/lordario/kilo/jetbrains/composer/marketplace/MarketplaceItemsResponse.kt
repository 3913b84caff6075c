package cn.lordario.kilo.jetbrains.composer.marketplace

/**
 * Root response structure from the marketplace API.
 */
data class MarketplaceItemsResponse(
    val marketplaceItems: List<MarketplaceItem> = emptyList(),
    val organizationMcps: List<MarketplaceItem> = emptyList(),
    val errors: List<String>? = null
)
