/*
 * Describes an image by three strings: its source type, its media type and the data itself.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class ImageSource(
    val type: String,
    val media_type: String,
    val data: String
)
