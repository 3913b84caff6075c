package cn.lordario.kilo.jetbrains.common

/**
 * Who wrote a chat message. The root of every conversation is an empty system message.
 */
enum class Speaker {
    human,
    assistant,
    system,
}

enum class Status {
    finished,
    streaming,
    aborted,
    error,
}

fun speakerToRole(speaker: Speaker): Role = when (speaker) {
    Speaker.human -> Role.user
    Speaker.assistant -> Role.assistant
    Speaker.system -> Role.system
}

/**
 * One message of the chat page's conversation tree: parentId points at the message it answers,
 * children lists the ids of the messages answering it. text is what the model sees, displayText
 * what the page shows when it differs.
 */
data class ChatMessage(
    val msgId: String? = null,
    var parentId: String? = null,
    var updatedAt: Long = 0L,
    val speaker: Speaker = Speaker.human,
    var status: Status = Status.finished,
    var text: String? = null,
    var displayText: String? = null,
    val commandType: String? = null,
    val editorMessageState: Any? = null,
    val kbIds: List<String>? = null,
    val error: String? = null,
) {
    var reasoningText: String? = null
    var children: MutableList<String>? = null
}

/**
 * A chat conversation: its messages by id and the id of the message the next one answers.
 * Times are epoch milliseconds.
 */
data class Conversation(
    val conversationId: String = "",
    var updatedAt: Long = 0L,
    var model: String = "",
    var title: String = "",
    val messages: MutableMap<String, ChatMessage> = mutableMapOf(),
    var currentNode: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
