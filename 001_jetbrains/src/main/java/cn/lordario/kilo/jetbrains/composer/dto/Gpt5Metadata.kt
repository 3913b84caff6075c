package cn.lordario.kilo.jetbrains.composer.dto

/**
 * Metadata a GPT-5 style reply may carry; nothing reads its values yet, so they stay untyped.
 */
data class Gpt5Metadata(
    val customData: Map<String, Any>? = null
)
