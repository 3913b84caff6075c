/*
 * Install options. The target defaults to the string "project", and the parameters map names to
 * Gson JSON values or is null.
 */
package cn.lordario.kilo.jetbrains.composer.marketplace

import com.google.gson.JsonElement

data class InstallMarketplaceItemOptions(
    val target: String = "project",
    val parameters: Map<String, JsonElement>? = null
)
