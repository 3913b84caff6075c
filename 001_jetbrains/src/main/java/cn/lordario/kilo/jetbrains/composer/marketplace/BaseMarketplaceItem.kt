/*
 * Read-only fields of a marketplace entry. Type, id, name and description are required; author,
 * author URL, tags and prerequisites may be null.
 */
package cn.lordario.kilo.jetbrains.composer.marketplace

interface BaseMarketplaceItem {
    val type: String
    val id: String
    val name: String
    val description: String
    val author: String?
    val authorUrl: String?
    val tags: List<String>?
    val prerequisites: List<String>?
}
