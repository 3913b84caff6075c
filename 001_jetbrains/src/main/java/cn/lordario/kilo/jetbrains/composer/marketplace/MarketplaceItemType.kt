/*
 * The two item kinds, mode and mcp.
 */
package cn.lordario.kilo.jetbrains.composer.marketplace

import com.google.gson.annotations.SerializedName

enum class MarketplaceItemType {
    /**
     * With SerializedName, Gson reads and writes the lowercase string instead of the constant's
     * name.
     */
    @SerializedName("mode")
    MODE,
    @SerializedName("mcp")
    MCP
}
