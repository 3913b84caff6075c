/*
 * Describes a model's token limits, capabilities and prices; limits default to null, capability
 * flags to false, prices to zero, and an explicit null is still accepted.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class ModelInfo(
    val maxTokens: Int? = null,
    val contextWindow: Int? = null,
    val supportsImages: Boolean? = false,
    val supportsComputerUse: Boolean? = false,
    val supportsPromptCache: Boolean? = false,
    val inputPrice: Double? = 0.0,
    val outputPrice: Double? = 0.0,
    val cacheWritesPrice: Double? = 0.0,
    val cacheReadsPrice: Double? = 0.0,
    val description: String? = ""
)
