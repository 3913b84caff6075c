package cn.lordario.kilo.jetbrains.utils

import cn.lordario.kilo.jetbrains.common.Message

/**
 * One chat request for a ChatClient. Callers name the model id modelId, loomModel or model, and
 * the stop words stopWords or stop.
 */
data class ChatParameters(
    val messages: List<Message>,
    val temperature: Double? = null,
    val stopWords: List<String>? = null,
    val stop: List<String>? = null,
    val modelId: String? = null,
    val loomModel: String? = null,
    val model: String? = null,
    val conversationId: String? = null,
    val taskId: String? = null,
    val stream: Boolean = true,
    val debug: Boolean = false,
    val disableTool: Boolean = false,
)
