/*
 * Holds one task's history item together with optional file paths and loaded message lists, all
 * mutable and null until something sets them.
 */
package cn.lordario.kilo.jetbrains.composer.dto

import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration

/**
 * Unlike its neighbours this is not a data class, and the model default reads
 * ModelsConfiguration's current loom model key each time an instance is built.
 */
class TaskInfo(
    var historyItem: HistoryItem,
    var taskDirPath: String? = null,
    var apiConversationHistoryFilePath: String? = null,
    var uiMessagesFilePath: String? = null,
    var apiConversationHistory: List<Message>? = null,
    var clineMessages: List<ClineMessage>? = null,
    var model: String = ModelsConfiguration.instance.currentLoomModel.key
)
