/*
 * Removes a marketplace MCP item from a settings file, drops its live connection, then schedules a
 * debounced server refresh, using the item id as the server name.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceItem

internal suspend fun McpHub.removeMarketplaceMcpServer(item: MarketplaceItem, target: String) {
    if (!item.type.equals("mcp", ignoreCase = true)) {
        throw IllegalArgumentException("Item type must be 'mcp'")
    }

    val serverName = item.id
    // Any target other than "global", in any case, falls back to the project settings file.
    val targetPath = when (target.lowercase()) {
        "project" -> getProjectSettingsFile()
        "global" -> getSettingsFile()
        else -> getProjectSettingsFile()
    }

    // Failures are swallowed so the connection deletion and refresh still run.
    runCatching { removeServerFromFile(targetPath, serverName) }
    runCatching { deleteConnection(serverName) }
    refreshServersDebounced()
}
