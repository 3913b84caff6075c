package cn.lordario.kilo.jetbrains.services

/**
 * Represents the payload carrying the list of conversations to display.
 */
data class ConversationListPayload(
    val conversations: List<ConversationDisplayItem>?
)
