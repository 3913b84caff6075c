@file:JvmName("TodoItemKt")

package cn.lordario.kilo.jetbrains.composer

/**
 * Status mapping for TODO items.
 * Supports both explicit status strings and boolean flags (done/inProgress).
 * Also recognizes common markdown markers.
 */
fun mapStatus(status: String?, done: Boolean?, inProgress: Boolean? = null): TodoItem.TodoStatus {
    // Boolean flags take priority
    if (done != null) {
        // A non-null done decides alone: done = false yields PENDING even when inProgress or
        // status say otherwise.
        return if (done == true) TodoItem.TodoStatus.COMPLETED else TodoItem.TodoStatus.PENDING
    }
    // inProgress only counts when done is null; false here does not force PENDING but falls
    // through to the status string.
    if (inProgress == true) return TodoItem.TodoStatus.IN_PROGRESS

    // Map from string status
    return when (status?.trim()?.lowercase()) {
        "completed", "complete", "done", "x" -> TodoItem.TodoStatus.COMPLETED
        "in_progress", "progress", "-" -> TodoItem.TodoStatus.IN_PROGRESS
        "pending", "todo", "open", "" -> TodoItem.TodoStatus.PENDING
        else -> TodoItem.TodoStatus.PENDING // Default to pending for unrecognized
    }
}
