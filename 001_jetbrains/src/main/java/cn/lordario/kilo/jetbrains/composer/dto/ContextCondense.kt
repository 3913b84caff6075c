package cn.lordario.kilo.jetbrains.composer.dto

/**
 * What a context condense did, shown with the condense_context message.
 * @property cost the cost of the condense request
 * @property prevContextTokens the context tokens before condensing
 * @property newContextTokens the context tokens after condensing
 * @property summary the summary that replaced the condensed messages
 */
data class ContextCondense(
    val cost: Double,
    val prevContextTokens: Int,
    val newContextTokens: Int,
    val summary: String,
)
