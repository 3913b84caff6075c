package cn.lordario.kilo.jetbrains.composer.tools.todo

import cn.lordario.kilo.jetbrains.composer.TodoItem
import cn.lordario.kilo.jetbrains.composer.TodoItem.TodoStatus
import java.util.UUID

/**
 * Markdown checklist form of a todo list: one "[ ]" (pending), "[-]" (in progress) or "[x]"
 * (completed) line per item, with an optional leading "- ".
 */
object TodoListUtils {
    private val itemRegex = Regex("^(?:[-*]\\s+)?\\[([ xX-])]\\s+(.*)$")

    /** Lines that are not checklist items are skipped; each item gets a fresh id. */
    fun parseMarkdownChecklist(markdown: String): List<TodoItem> = markdown.lines().mapNotNull { line ->
        val match = itemRegex.find(line.trim()) ?: return@mapNotNull null
        val content = match.groupValues[2].trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        val status = when (match.groupValues[1]) {
            "x", "X" -> TodoStatus.COMPLETED
            "-" -> TodoStatus.IN_PROGRESS
            else -> TodoStatus.PENDING
        }
        TodoItem(UUID.randomUUID().toString(), content, status)
    }

    fun todoListToMarkdown(todos: List<TodoItem>): String =
        todos.joinToString("\n") { "${marker(it.status)} ${it.content}" }

    fun marker(status: TodoStatus): String = when (status) {
        TodoStatus.COMPLETED -> "[x]"
        TodoStatus.IN_PROGRESS -> "[-]"
        TodoStatus.PENDING -> "[ ]"
    }
}

/**
 * The REMINDERS part of environment_details: the current todo list, or a hint to start one.
 */
fun forgeTodoListReminderSection(todos: List<TodoItem>?): String {
    if (todos.isNullOrEmpty()) {
        return "\n# REMINDERS\nNo todo list yet. If the task has several steps, create one with the update_todo_list tool.\n"
    }
    val list = todos.mapIndexed { index, todo ->
        "${index + 1}. ${TodoListUtils.marker(todo.status)} ${todo.content}"
    }.joinToString("\n")
    return "\n# REMINDERS\nCurrent todo list ([ ] pending, [-] in progress, [x] completed):\n$list\n" +
        "When an item's status changes, call update_todo_list with the whole updated list.\n"
}
