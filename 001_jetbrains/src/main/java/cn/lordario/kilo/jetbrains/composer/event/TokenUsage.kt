/*
 * Token counts sent and received, optional cache counts (null by default), an integer cost and a
 * context token count.
 */
package cn.lordario.kilo.jetbrains.composer.event

data class TokenUsage(
    val totalTokensIn: Int,
    val totalTokensOut: Int,
    val totalCacheWrites: Int? = null,
    val totalCacheReads: Int? = null,
    val totalCost: Int,
    val contextTokens: Int
)
