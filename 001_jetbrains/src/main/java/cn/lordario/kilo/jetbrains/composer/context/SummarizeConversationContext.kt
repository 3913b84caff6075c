package cn.lordario.kilo.jetbrains.composer.context

import cn.lordario.kilo.jetbrains.common.Message

/**
 * 缩短对话所需的参数
 *
 * @property messages 对话消息列表
 * @property modelId 模型 ID
 * @property systemPrompt 系统提示词
 * @property taskId 任务 ID
 * @property prevContextTokens 之前的上下文 token 数
 * @property isAutomaticTrigger 是否为自动触发
 * @property customCondensingPrompt 自定义缩短提示词
 * @property condensingModelId 用于压缩的模型 ID
 */
data class SummarizeConversationContext(
    val messages: List<Message>,
    val modelId: String,
    val systemPrompt: String,
    val taskId: String,
    val prevContextTokens: Long,
    val isAutomaticTrigger: Boolean = false,
    val customCondensingPrompt: String? = null,
    val condensingModelId: String? = null
)
