/*
 * Models task lifecycle events as data classes, each carrying the task id and any payload for that
 * kind of event. Each one reports its kind through getName as the TaskEventName constant of the
 * same name. The interface is sealed, so only types declared in this package and module can
 * implement it.
 */
package cn.lordario.kilo.jetbrains.composer.event

sealed interface TaskEvent {
    /**
     * Implementations return the TaskEventName constant whose name matches their own kind.
     */
    fun getName(): TaskEventName

    data class TaskStarted(
        val taskId: String
    ) : TaskEvent {
        override fun getName(): TaskEventName = TaskEventName.TaskStarted
    }

    data class TaskCompleted(
        val taskId: String,
        val tokenUsage: TokenUsage,
        val toolUsage: ToolUsage
    ) : TaskEvent {
        override fun getName(): TaskEventName = TaskEventName.TaskCompleted
    }

    data class TaskAborted(
        val taskId: String
    ) : TaskEvent {
        override fun getName(): TaskEventName = TaskEventName.TaskAborted
    }

    data class TaskFocused(
        val taskId: String
    ) : TaskEvent {
        override fun getName(): TaskEventName = TaskEventName.TaskFocused
    }

    data class TaskUnfocused(
        val taskId: String
    ) : TaskEvent {
        override fun getName(): TaskEventName = TaskEventName.TaskUnfocused
    }

    /**
     * The failing tool and its error are kept only as plain strings.
     */
    data class TaskToolFailed(
        val taskId: String,
        val tool: String,
        val error: String
    ) : TaskEvent {
        override fun getName(): TaskEventName = TaskEventName.TaskToolFailed
    }

    data class TaskTokenUsageUpdated(
        val taskId: String,
        val usage: TokenUsage
    ) : TaskEvent {
        override fun getName(): TaskEventName = TaskEventName.TaskTokenUsageUpdated
    }
}
