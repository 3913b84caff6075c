package cn.lordario.kilo.jetbrains.common

/**
 * A stored task, saved as JSON under its id.
 */
data class Task(
    val taskId: String = "",
)
