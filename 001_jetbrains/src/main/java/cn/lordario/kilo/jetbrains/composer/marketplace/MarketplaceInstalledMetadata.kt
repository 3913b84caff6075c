/*
 * Two nested string maps, project and global, each empty by default.
 */
package cn.lordario.kilo.jetbrains.composer.marketplace

data class MarketplaceInstalledMetadata(
    val project: Map<String, Map<String, String>> = mapOf(),
    val global: Map<String, Map<String, String>> = mapOf(),
)
