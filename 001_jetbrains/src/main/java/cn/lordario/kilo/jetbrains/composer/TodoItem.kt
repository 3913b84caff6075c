package cn.lordario.kilo.jetbrains.composer

/**
 * Data model for a single TODO list item.
 */
class TodoItem(
    val id: String,
    val content: String,
    val status: TodoStatus
) {
    /**
     * mapStatus falls back to PENDING, so it acts as the default state.
     */
    enum class TodoStatus { PENDING, IN_PROGRESS, COMPLETED }
}
