package cn.lordario.kilo.jetbrains.composer.tools

import cn.lordario.kilo.jetbrains.composer.Composer
import cn.lordario.kilo.jetbrains.composer.dto.AssistantMessageContent
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import com.intellij.openapi.project.Project

/**
 * Execution context passed to every [ToolExecutor].
 */
data class ToolContext(
    val project: Project,
    val block: AssistantMessageContent,
    val composer: Composer,
    val cwd: String,
    val shouldAskApproval: Boolean = true,
) {
    /** Append content to the composer's `userMessageContent`. */
    fun pushContent(content: ContentBlock) {
        // This writes into the composer's own list, so every context sharing this composer appends
        // to the same content.
        composer.userMessageContent.add(content)
    }

    fun pushTextContent(text: String, isError: Boolean = false) {
        pushContent(
            ContentBlock(
                type = "text",
                text = text,
                error = isError
            )
        )
    }

    /** True when the current tool block is still being streamed. */
    val isPartial: Boolean get() = block.partial

    /** Convenience: look up a tool parameter by name. */
    fun getParam(key: String): String? = block.getParam(key)

    /**
     * Only null counts as missing, so an empty string is returned as is. The exception type
     * matches the one raised by validateParameters.
     */
    fun getRequiredParam(key: String): String =
        getParam(key) ?: throw IllegalArgumentException("Missing required parameter: $key")
}
