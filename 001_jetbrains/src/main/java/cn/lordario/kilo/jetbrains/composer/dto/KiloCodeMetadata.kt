/*
 * Carries optional free-form metadata as a string-keyed map, which is null unless custom data is
 * given.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class KiloCodeMetadata(
    val customData: Map<String, Any>? = null
)
