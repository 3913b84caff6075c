/*
 * Runs the attempt_completion tool: it checks the model's result, shows it to the user as a
 * completion message, and can ask approval for and run a follow-up shell command. A partial (still
 * streaming) block only refreshes the shown result or command, then returns. A complete block
 * saves a checkpoint. If the task has a parent, it asks for finishTask approval and hands the
 * result to ComposerProvider. Otherwise it waits for the user, either accepting or turning the
 * reply into feedback that is added to composer.userMessageContent, together with any command
 * output and images.
 */
package cn.lordario.kilo.jetbrains.composer.tools.interaction

import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName
import cn.lordario.kilo.jetbrains.composer.toolDescription
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.services.TrackService
import com.google.gson.Gson
import java.util.concurrent.CancellationException

/**
 * Attempt completion tool, extends from BaseToolExecutor.
 */
class AttemptCompletionTool :
    BaseToolExecutor(ToolName.ATTEMPT_COMPLETION) {

    /**
     * The non-partial path checks this with isNullOrEmpty and reports it through
     * sayAndCreateMissingParamError.
     */
    override fun getRequiredParameters(): List<String> = listOf("result")

    /**
     * When present, the command is asked for approval and run through terminalService before the
     * completion ask.
     */
    override fun getOptionalParameters(): List<String> = listOf("command")

    /**
     * 请求用户确认以完成当前子任务。
     *
     * 此方法通过生成包含 `finishTask` 操作的 JSON 消息，
     * 向用户请求确认。用户可以通过批准或拒绝此操作来
     * 决定是否继续完成子任务。
     *
     * @param context 工具执行上下文，包含执行当前工具所需的所有信息
     * @return 用户的确认结果。true 表示用户批准了完成子任务操作，
     *         false 表示用户拒绝了该操作。
     */
    suspend fun askFinishSubTaskApproval(context: ToolContext): Boolean {
        // Gson turns the single-entry map into the JSON object {"tool":"finishTask"}, which
        // becomes the body of a ClineAsk.tool approval.
        val toolMessage = Gson().toJson(
            mapOf(
                "tool" to "finishTask"
            )
        )
        // The Boolean from askApproval is returned unchanged; the caller stops without finishing
        // the subtask on false.
        return context.composer.askApproval(
            context.block,
            ClineAsk.tool,
            toolMessage
        )
    }

    override suspend fun doExecute(context: ToolContext) {
        val result = context.getParam("result")
        val command = context.getParam("command")

        try {
            // This is read before this call says or asks anything, so the later checks see the
            // message that came before this tool's own output.
            val lastMessage = context.composer.composerMessages.lastOrNull()

            // The partial branch returns on every path, so only a complete block gets past this
            // expression, holding the command output or null.
            val completionResult = if (!context.isPartial) {
                // Validate required parameters
                if (result.isNullOrEmpty()) {
                    // An empty result counts as a model mistake; a valid one resets the counter at
                    // the next step.
                    context.composer.consecutiveMistakeCount++
                    context.composer.pushToolResult(
                        context.composer.sayAndCreateMissingParamError("attempt_completion", "result"),
                        context.block
                    )
                    return
                }
                context.composer.consecutiveMistakeCount = 0

                CoderiderTrackClient.loomCompleted()
                // Execute command if present
                var commandResult: String? = null
                if (!command.isNullOrEmpty()) {
                    // If the last message is already a command ask, the result was shown while the
                    // command streamed. It is not said again. A null last message also skips the
                    // say here.
                    if (lastMessage != null && lastMessage.ask != ClineAsk.command) {
                        context.composer.say(ClineSay.completion_result, context.composer.removeClosingTag("result", result), null, false)
                    }
                    // The flag is added to the last completion_result message, so it must follow
                    // the say and checkpoint above.
                    context.composer.saveCheckpoint(isAttemptCompletionMsg = true)
                    context.composer.addNewChangesFlagToLastCompletionResultMessage()

                    val commandResponse = context.composer.askApproval(
                        context.block,
                        ClineAsk.command,
                        command
                    )
                    // On denial the method returns without pushing any tool result.
                    if (!commandResponse) {
                        return
                    }
                    // runShell returns a pair. When the user rejects during the run, the output is
                    // still pushed as the tool result and didRejectTool is set.
                    val (userRejected, execCommandResult) = context.composer.terminalService.runShell(
                        context.composer,
                        command
                    )
                    if (userRejected) {
                        context.composer.didRejectTool = true
                        context.composer.pushToolResult(execCommandResult, context.block)
                        return
                    }
                    commandResult = execCommandResult
                } else {
                    context.composer.say(ClineSay.completion_result, context.composer.removeClosingTag("result", result), null, false)
                    context.composer.saveCheckpoint(isAttemptCompletionMsg = true)
                    context.composer.addNewChangesFlagToLastCompletionResultMessage()
                }
                commandResult
            } else {
                // Streaming with no command just updates the result message in place with partial
                // set to true.
                if (command.isNullOrEmpty()) {
                    context.composer.say(ClineSay.completion_result, context.composer.removeClosingTag("result", result), null, true)
                    return
                }
                // Any failure while streaming the partial command is ignored
                try {
                    // On the first streamed chunk the result is said once and checkpointed, and
                    // later chunks only update the partial command ask.
                    if (lastMessage == null || lastMessage.ask != ClineAsk.command) {
                        context.composer.say(ClineSay.completion_result, context.composer.removeClosingTag("result", result), null, false)
                        context.composer.saveCheckpoint(isAttemptCompletionMsg = true)
                    }
                    context.composer.ask(ClineAsk.command, context.composer.removeClosingTag("command", command), true)
                } catch (_: Throwable) {
                }
                return
            }

            // A subtask does not wait for user feedback here. Once finishTask is approved, it is
            // marked finished and the provider gets the raw "result" param, with an empty string
            // when it is absent or not a String.
            if (context.composer.parentTask != null) {
                val provider = context.project.getService(ComposerProvider::class.java)
                val didApproveSubTask = askFinishSubTaskApproval(context)

                if (!didApproveSubTask) {
                    return
                }

                context.composer.isFinished = true
                provider.finishSubTask(context.composer, context.block.params?.get("result") as String? ?: "")
                return
            }

            // An ask with empty text and partial false is a completion_result prompt. Its answer
            // comes back as a response tag, optional text and optional images.
            val (response, text, images) = context.composer.ask(
                ClineAsk.completion_result,
                "",
                false
            )
            // Usage is tracked only when the message before this call was already a
            // completion_result say.
            if (lastMessage?.say == ClineSay.completion_result) {
                TrackService.commandUsage(
                    ModelsConfiguration.getInstance().currentLoomModel.key,
                    CoderiderTrackClient.CommandType.loom_execution
                )
            }
            // The accept button ends the turn with an empty tool result, and no feedback is
            // recorded.
            if (response == "yesButtonClicked") {
                context.composer.pushToolResult("", context.block)
                return
            }

            // Any other response is treated as feedback: the text, or an empty string, is echoed
            // as a user_feedback message.
            context.composer.say(ClineSay.user_feedback, text ?: "", images)

            val toolResults = mutableListOf<ContentBlock>()

            // Command output comes first, so the model sees what the command printed before the
            // user's comment.
            if (completionResult != null) {
                toolResults.add(ContentBlock(type = "text", text = completionResult))
            }

            toolResults.add(
                ContentBlock(
                    type = "text",
                    text = "The user has provided feedback on the results. Consider their input to continue the task, and then attempt completion again.\n" +
                        "<feedback>\n" +
                        "${text ?: ""}\n" +
                        "</feedback>"
                )
            )
            toolResults.addAll(ResponseUtil.imageBlocks(images))
            // The header and blocks go straight into userMessageContent, so the pushToolResult
            // call below only passes an empty string.
            context.composer.userMessageContent.add(
                ContentBlock(type = "text", text = "${toolDescription(context.block)} Result:")
            )
            context.composer.userMessageContent.addAll(toolResults)

            context.composer.pushToolResult("", context.block)

        } catch (_: CancellationException) {
        } catch (_: IllegalStateException) {
        } catch (e: Exception) {
            // CancellationException and IllegalStateException end the tool without any message.
            // Every other Exception goes to handleError under the "attempting completion" label.
            context.composer.handleError("attempting completion", e, context.block)
        }
    }

    /**
     * This text is given to the model as the tool's usage guide and shows only the result
     * parameter.
     */
    override fun getDescription(context: DescriptionContext): String = """## attempt_completion
Description: After each tool use, the user will respond with the result of that tool use, i.e. if it succeeded or failed, along with any reasons for failure. Once you've received the results of tool uses and can confirm that the task is complete, use this tool to present the result of your work to the user. The user may respond with feedback if they are not satisfied with the result, which you can use to make improvements and try again.
IMPORTANT NOTE: This tool CANNOT be used until you've confirmed from the user that any previous tool uses were successful. Failure to do so will result in code corruption and system failure. Before using this tool, you must ask yourself in <thinking></thinking> tags if you've confirmed from the user that any previous tool uses were successful. If not, then DO NOT use this tool.
Parameters:
- result: (required) The result of the task. Formulate this result in a way that is final and does not require further input from the user. Don't end your result with questions or offers for further assistance.
Usage:
<attempt_completion>
<result>
Your final result description here
</result>
</attempt_completion>

Example: Requesting to attempt completion with a result
<attempt_completion>
<result>
I've updated the CSS
</result>
</attempt_completion>"""
}
