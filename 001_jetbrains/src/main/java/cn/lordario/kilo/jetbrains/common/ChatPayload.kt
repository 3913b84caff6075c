package cn.lordario.kilo.jetbrains.common

/**
 * A question submitted to the chat: the page's `chatSubmit` payload, or one built by an action.
 * parentId is the message it answers; kbProjectId lists the knowledge bases to search.
 */
data class ChatPayload(
    val parentId: String? = null,
    val text: String? = null,
    val displayText: String? = null,
    val commandType: String? = null,
    val kbProjectId: List<String>? = null,
    val editorMessageState: Any? = null,
    val messageExtra: MessageExtra? = null,
)

data class MessageExtra(
    val fileMentions: List<FileMention>? = null,
)

/**
 * A file (or part of one) mentioned in a question. label is "name" or "name:start-end" with
 * 1-based lines.
 */
data class FileMention(
    val data: Data = Data(),
) {
    data class Data(
        val codePath: String? = null,
        val label: String? = null,
        val codeContent: String? = null,
    )
}
