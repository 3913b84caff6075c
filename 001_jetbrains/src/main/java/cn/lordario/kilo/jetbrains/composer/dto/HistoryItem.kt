package cn.lordario.kilo.jetbrains.composer.dto

// Data class representing a chat history item for the history panel
data class HistoryItem(
    val id: String,                 // Unique identifier
    var ts: Long,                   // Timestamp when the history item was created/updated
    var task: String = "",          // First/prompt task description
    var tokensIn: Long = 0,         // Number of input tokens used
    var tokensOut: Long = 0,        // Number of output tokens used
    var cacheWrites: Int = 0,       // Number of cache writes
    var cacheReads: Int = 0,        // Number of cache reads
    var totalCost: Double = 0.0,    // Total cost
    var size: Long = 0,            // Size of the task
    var shadowGitConfigWorkTree: String = "", // Git worktree path
    var conversationHistoryDeletedRange: Pair<Int, Int> = Pair(0, 0), // Range of deleted conversation messages
    var rootTaskId: String? = null,         // ID of the root task
    var parentTaskId: String? = null,       // ID of the parent task
    var number: Int = 0,            // History item number for display
    var workspace: String? = null,     // Workspace path
    var isFavorited: Boolean = false,     // Whether the task is favorited
    var fileNotfound: Boolean = false,   // Whether the task files were not found
    var mode: String? = null, // Last mode used in this task
    var highlight: String? = null // Highlight text from search results
) {
}
