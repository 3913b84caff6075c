package cn.lordario.kilo.jetbrains.common

/**
 * The role of a message sent to a model; the names are the wire values.
 */
enum class Role {
    system,
    user,
    assistant,
}

/**
 * One message of a model request. A summary message stands for the messages it condensed; ts is
 * the time in epoch milliseconds and orders the history.
 */
data class Message(
    val role: Role,
    var content: String,
    val isSummary: Boolean = false,
    val ts: Long = System.currentTimeMillis(),
)
