/*
 * Represents a text content block whose type defaults to the literal "text".
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class TextBlockParam(
    val text: String,
    val type: String = "text"
)
