/*
 * Handles fetch_instructions tool calls and builds the prompt text that describes the tool. While
 * streaming, it shows a tool message with its content removed. A complete call needs a task, then
 * user approval, and then maps the task to one of two instruction builders. Approval is awaited
 * from a coroutine launched on FileService's ioExecuteScope rather than in the caller's own scope.
 * The description lists create_mcp_server only when the MCP hub mode is "full".
 */
package cn.lordario.kilo.jetbrains.composer.tools.file

import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSayTool
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName
import cn.lordario.kilo.jetbrains.composer.service.FileService
import com.intellij.openapi.components.service
import com.google.gson.Gson
import kotlinx.coroutines.async
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class FetchInstructionsTool : BaseToolExecutor(ToolName.FETCH_INSTRUCTIONS) {
    override suspend fun doExecute(context: ToolContext) {
        val task = context.getParam("task")
        // One ClineSayTool value is the base for both the partial and the complete message,
        // through copy.
        val sharedMessageProps = ClineSayTool(tool = "fetchInstructions", content = task)

        if (context.isPartial) {
            // The partial message drops content, so an unfinished task value is never shown.
            val partialMessage = sharedMessageProps.copy(content = null)
            val baseJson = Gson().toJson(partialMessage)
            context.composer.removeLastPartialMessageIfExistsWithType("say", "tool")
            runCatching {
                // partial is always true here because this branch only runs when isPartial is set.
                context.composer.ask(ClineAsk.tool, baseJson, partial = context.isPartial)
            }
            return
        }

        // Only null is rejected; an empty or unknown task passes this check and reaches the else
        // branch of the when below.
        if (task == null) {
            context.composer.consecutiveMistakeCount++
            context.composer.pushToolResult(
                context.composer.sayAndCreateMissingParamError("fetchInstructions", "task"),
                context.block
            )
            return
        }

        context.composer.consecutiveMistakeCount = 0

        val completeMessage = Gson().toJson(sharedMessageProps.copy(content = task))
        context.composer.removeLastPartialMessageIfExistsWithType("say", "tool")
        // Approval runs in FileService's ioExecuteScope, so its job is not a child of the caller's
        // job; it is awaited here.
        val approval = context.project.service<FileService>().ioExecuteScope.async { context.composer.askApproval(context.block, ClineAsk.tool, completeMessage) }
        val didApprove = try {
            approval.await()
        } catch (e: CancellationException) {
            approval.cancel()
            // Once the approval job is cancelled, ensureActive rethrows if this coroutine was
            // itself cancelled; otherwise the cancellation counts as a refusal.
            currentCoroutineContext().ensureActive()
            false
        } catch (e: IllegalStateException) {
            // An IllegalStateException from the approval also counts as a refusal.
            false
        }

        if (!didApprove) {
            return
        }

        // Example: "create_mode" yields createModeInstruction; "foo" pushes the error "Invalid
        // instructions request: foo" and returns before the push on the last line.
        val content = when (task) {
            "create_mcp_server" -> createMcpServerInstruction(context)
            "create_mode" -> createModeInstruction(context)
            else -> {
                context.composer.pushToolResult(ResponseUtil.toolError("Invalid instructions request: $task"), context.block)
                return
            }
        }

        context.composer.pushToolResult(content, context.block)
    }

    override fun getRequiredParameters(): List<String> = listOf("task")

    override fun getDescription(context: DescriptionContext) = buildString {
        val mcpHub = context.mcpHub
        val tasks = mutableListOf<String>()
        // Any hub mode other than "full" hides create_mcp_server from the list of values.
        val isFull = mcpHub.mode == "full"
        if (isFull) {
            tasks.add("create_mcp_server")
        }
        tasks.add("create_mode")
        // The example always uses the first value in tasks, so it never names a task that is
        // hidden.
        val example = if (isFull) {
            "Example: Requesting instructions to create an MCP Server\n\n<fetch_instructions>\n<task>create_mcp_server</task>\n</fetch_instructions>    "
        } else {
            "Example: Requesting instructions to create a Mode\n\n<fetch_instructions>\n<task>create_mode</task>\n</fetch_instructions>    "
        }
        append(
            """
## fetch_instructions
Description: Request to fetch instructions to perform a task
Parameters:
- task: (required) The task to get instructions for.  This can take the following values:
${tasks.joinToString("\n")}

$example            
        """.trimIndent()
        )
    }
}
