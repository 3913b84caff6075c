/*
 * Pairs a block type string with an ImageSource that gives the image's media type and data.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class ImageBlockParam(
    val type: String,
    val source: ImageSource
)
