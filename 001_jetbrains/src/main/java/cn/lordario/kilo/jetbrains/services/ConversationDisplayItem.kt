package cn.lordario.kilo.jetbrains.services

/**
 * Represents a single conversation item to be displayed in the list.
 */
data class ConversationDisplayItem(
    val conversationId: String,
    val title: String
)
