/*
 * Names the kinds of task events; RooCodeEventName.getName looks entries up here with valueOf, so
 * renaming a constant breaks that lookup.
 */
package cn.lordario.kilo.jetbrains.composer.event

enum class TaskEventName {
    // Task Lifecycle
    TaskStarted,
    TaskCompleted,
    TaskAborted,
    TaskFocused,
    TaskUnfocused,
    TaskActive,
    TaskInteractive,
    TaskResumable,
    TaskIdle,

    // Subtask Lifecycle
    TaskPaused,
    TaskUnpaused,
    TaskSpawned,

    // Message-level Events
    Message,
    TaskModeSwitched,
    TaskAskResponded,
    TaskUserMessage,
    TaskToolFailed,
    TaskTokenUsageUpdated
}
