/*
 * Result of prompt: kept messages, stop words and an optional warning.
 */
package cn.lordario.kilo.jetbrains.composer.prompts

import cn.lordario.kilo.jetbrains.common.Message

data class ComposerPromptResult(
    val messages: List<Message>,
    val stopWords: List<String>,
    val warning: String? = null
)
