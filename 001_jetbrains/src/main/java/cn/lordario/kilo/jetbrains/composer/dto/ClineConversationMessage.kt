/*
 * Pairs a required role string with a required, non-null list of content blocks.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class ClineConversationMessage(
    val role: String,
    val content: List<ContentBlock>,
)
