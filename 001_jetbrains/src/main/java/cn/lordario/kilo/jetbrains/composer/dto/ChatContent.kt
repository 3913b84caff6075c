/*
 * Holds an optional text message and optional image strings, both null by default.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class ChatContent(
    val message: String? = null,
    val images: List<String>? = null,
)
