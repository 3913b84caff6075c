/*
 * Optional language model descriptor; every field defaults to null when absent.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class VsCodeLmModel(
    val vendor: String? = null,
    val family: String? = null,
    val version: String? = null,
    val id: String? = null
)
