/*
 * Records a request's token counts, cache writes and reads, cost and cancel details, with every
 * field nullable and null by default.
 */
package cn.lordario.kilo.jetbrains.composer.dto

/**
 * cancelReason is a plain String, so values outside ClineApiReqCancelReason are not rejected here.
 */
data class ClineApiReqInfo(
    val request: String? = null,
    val tokensIn: Int? = null,
    val tokensOut: Int? = null,
    val cacheWrites: Int? = null,
    val cacheReads: Int? = null,
    val cost: Double? = null,
    val cancelReason: String? = null,
    val streamingFailedMessage: String? = null,
)
