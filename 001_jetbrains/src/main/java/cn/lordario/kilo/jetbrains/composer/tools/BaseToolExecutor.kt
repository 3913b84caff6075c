/*
 * Runs a tool in a fixed order: a mode check that counts a mistake and pushes a tool error on
 * failure, then parameter checks once the block is complete, then the subclass's doExecute.
 */
package cn.lordario.kilo.jetbrains.composer.tools

import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil

abstract class BaseToolExecutor(
    override val toolName: ToolName,
) : ToolExecutor {

    override suspend fun execute(context: ToolContext) {
        // A missing mode becomes an empty slug, which is still passed to validateToolUse.
        val slug = context.composer.chatSettings?.mode ?: ""
        try {
            validateToolUse(toolName, slug, context)
        } catch (e: Exception) {
            context.composer.consecutiveMistakeCount++
            val message = e.message ?: "Tool ${toolName.toIdentifier()} is not allowed in $slug mode."
            context.composer.pushToolResult(ResponseUtil.toolError(message), context.block)
            return
        }

        if (!context.isPartial) {
            // A failure here throws IllegalArgumentException to the caller, unlike the mode check
            // above.
            validateParameters(context)
        }

        doExecute(context)
    }

    protected abstract suspend fun doExecute(context: ToolContext)

    override fun validateParameters(context: ToolContext) {
        val missing = getRequiredParameters().filter { context.getParam(it) == null }
        require(missing.isEmpty()) {
            "Missing required parameters for ${toolName.toIdentifier()}: ${missing.joinToString(", ")}"
        }
    }

    abstract override fun getDescription(context: DescriptionContext): String
}
