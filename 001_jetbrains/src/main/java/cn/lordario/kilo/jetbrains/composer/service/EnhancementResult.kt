/*
 * Carries an enhancement outcome: a success flag, plus optional enhanced text and optional error
 * message.
 */
package cn.lordario.kilo.jetbrains.composer.service

data class EnhancementResult(
    val success: Boolean,
    val enhancedText: String?,
    val error: String?
)
