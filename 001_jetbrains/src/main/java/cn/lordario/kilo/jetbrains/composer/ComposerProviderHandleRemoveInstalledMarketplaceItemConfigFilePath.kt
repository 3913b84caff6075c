/*
 * Removes an installed marketplace item by handing it and its install options to the project's
 * MarketplaceManager service.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.marketplace.InstallMarketplaceItemOptions
import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceItem
import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceManager
import com.intellij.openapi.components.service

suspend fun ComposerProvider.handleRemoveInstalledMarketplaceItemConfigFilePath(
    marketplaceItem: MarketplaceItem,
    installOptions: InstallMarketplaceItemOptions,
) {
    // The manager is looked up from the project's services on each call rather than held by the
    // provider.
    val manager = project.service<MarketplaceManager>()

    manager.removeItem(marketplaceItem, installOptions)
}
