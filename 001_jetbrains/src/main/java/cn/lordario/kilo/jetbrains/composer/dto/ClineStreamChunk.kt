/*
 * Sealed, so a when expression over a chunk must handle Text, Reasoning and Usage or add else.
 */
package cn.lordario.kilo.jetbrains.composer.dto

/**
 * Provider 流解析后的块类型。
 */
sealed class ClineStreamChunk {
    data class Text(val text: String) : ClineStreamChunk()
    data class Reasoning(val reasoning: String) : ClineStreamChunk()
    /**
     * Cache token counts and cost may be null; input and output token counts cannot.
     */
    data class Usage(
        val inputTokens: Int,
        val outputTokens: Int,
        val cacheWriteTokens: Int? = null,
        val cacheReadTokens: Int? = null,
        val totalCost: Double? = null,
    ) : ClineStreamChunk()
}
