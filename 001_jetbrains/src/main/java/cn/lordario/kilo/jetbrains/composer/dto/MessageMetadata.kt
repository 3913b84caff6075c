/*
 * Bundles optional metadata for a message; either part may be absent and defaults to null.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class MessageMetadata(
    val gpt5: Gpt5Metadata? = null,
    val kiloCode: KiloCodeMetadata? = null
)
