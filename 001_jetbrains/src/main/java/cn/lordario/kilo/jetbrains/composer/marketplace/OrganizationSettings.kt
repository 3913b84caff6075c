package cn.lordario.kilo.jetbrains.composer.marketplace

/**
 * Organization-specific settings for marketplace items
 */
internal data class OrganizationSettings(
    val mcps: List<MarketplaceItem>? = null,
    val hiddenMcps: List<String>? = null,
    val hideMarketplaceMcps: Boolean = false,
)
