package cn.lordario.kilo.jetbrains.composer.dto

/**
 * Kilo 消息模型
 */
data class ClineMessage(
    var ts: Long,
    var type: String,
    var ask: ClineAsk? = null,
    var say: ClineSay? = null,
    var text: String? = null,
    var reasoning: String? = null,
    var images: List<String>? = null,
    var partial: Boolean,
    var lastCheckpointHash: String? = null,
    var isCheckpointCheckedOut: Boolean? = null,
    var checkpoint: Map<String, Any>? = null,
    var conversationHistoryIndex: Int? = null,
    var conversationHistoryDeletedRange: Pair<Int, Int>? = null,
    var progressStatus: ToolProgressStatus? = null,
    var contextCondense: ContextCondense? = null,
    var isProtected: Boolean? = null,
    var apiProtocol: String? = null,
    var isAnswered: Boolean? = null,
    var metadata: MessageMetadata? = null
)
