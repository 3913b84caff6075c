package cn.lordario.kilo.jetbrains.composer.context

import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.common.Message

/**
 * 缩短对话响应
 *
 * @property messages 消息列表
 * @property summary 摘要
 * @property newContextTokens 缩短后的上下文 token 数
 * @property error 错误信息
 */
data class SummarizeResponse(
    val messages: List<Message>,
    val summary: String,
    val newContextTokens: Int? = null,
    val error: CustomException? = null
)
