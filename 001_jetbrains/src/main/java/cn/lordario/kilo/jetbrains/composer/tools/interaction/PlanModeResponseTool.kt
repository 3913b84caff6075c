/*
 * Handles the plan_mode_response tool: streamed partial calls show the response as an updatable
 * ask, while a complete call checks the response, waits for the user's answer and turns that
 * answer into a tool result. State lives on the shared composer: doExecute sets
 * isAwaitingPlanResponse before the waiting ask and processResult clears it after.
 * didRespondToPlanAskBySwitchingMode is read here but not set here, and it picks the wording of
 * the result. Errors in the complete path go to handleError, while errors in partial updates are
 * dropped.
 */
package cn.lordario.kilo.jetbrains.composer.tools.interaction

import cn.lordario.kilo.jetbrains.composer.dto.AskResult
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName

/**
 * Implementation of the plan_mode_response tool
 */
class PlanModeResponseTool : BaseToolExecutor(ToolName.PLAN_MODE_RESPONSE) {
    override fun getRequiredParameters() = listOf("response")
    
    override suspend fun doExecute(context: ToolContext) {
        // May be null; the partial path passes it to removeClosingTag as it is, and only the
        // complete path checks it.
        val response = context.getParam("response")
        
        try {
            if (context.isPartial) {
                // Handle partial tool use; failures of partial updates are ignored
                runCatching {
                    val partialMessage = context.composer.removeClosingTag("response", response)

                    // The true flag marks this ask as partial, and its result is not used.
                    context.composer.ask(ClineAsk.plan_mode_response, partialMessage, true)
                }
            } else {
                // Validate required parameters
                if (response.isNullOrEmpty()) {
                    // A null or empty response counts as a mistake, and the error is pushed as the
                    // tool result without asking the user.
                    context.composer.consecutiveMistakeCount++
                    context.composer.pushToolResult(
                        context.composer.sayAndCreateMissingParamError("plan_mode_response", "response"),
                        context.block
                    )
                    return
                }
                
                // Reset mistake counter
                context.composer.consecutiveMistakeCount = 0

                // Set before the ask suspends, so the composer reports a pending plan answer until
                // processResult clears it.
                context.composer.isAwaitingPlanResponse = true

                // Suspends until the user answers, then hands the answer to processResult.
                val askResult = context.composer.ask(ClineAsk.plan_mode_response, response, partial = false)
                processResult(context, askResult)
            }
        } catch (e: Exception) {
            context.composer.handleError("responding to inquiry", e, context.block)
        }
    }

    private fun processResult(context: ToolContext, askResult: AskResult) {
        try {
            // Only the second and third components, the text and the images, are used.
            val (_, resultText, resultImages) = askResult

            context.composer.isAwaitingPlanResponse = false

            // Normalize the result text if it is the internal toggle response
            val text = if (resultText == "PLAN_MODE_TOGGLE_RESPONSE") "" else resultText

            // Example: after a mode switch with text "ok", the message is the ACT MODE notice,
            // then a blank line, then the sentence and "ok" wrapped in user_message tags. A toggle
            // response turns into "", so only the notice is sent.
            val toolMessage =
                if (context.composer.didRespondToPlanAskBySwitchingMode) {
                    val suffix = text?.takeIf { it.isNotEmpty() }?.let {
                        "\n\nThe user also provided the following message when switching to ACT MODE:\n<user_message>\n$it\n</user_message>"
                    } ?: ""
                    "[The user has switched to ACT MODE, so you may now proceed with the task.]$suffix"
                } else {
                    // A null text still yields a user_message block, with an empty line inside.
                    val safeText = text ?: ""
                    "<user_message>\n$safeText\n</user_message>"
                }

            // Pushed before the early return, so the model gets the answer even when it is empty.
            context.composer.pushToolResult(
                ResponseUtil.toolResult(toolMessage, resultImages),
                context.block
            )

            // For simple plan response (empty message) return after showing user response
            if (text.isNullOrEmpty() && (resultImages == null || resultImages.isEmpty())) {
                // Nothing to echo, so no user_feedback message is shown.
                return
            }

            // Add user feedback before continuing with the request
            context.composer.say(ClineSay.user_feedback, text ?: "", resultImages)
        } catch (e: Exception) {
            context.composer.handleError("responding to inquiry", e, context.block)
        }
    }
    
    /**
     * The prompt text that tells the model how to call this tool; the context argument is not
     * used.
     */
    override fun getDescription(context: DescriptionContext): String {
        return """
            ## plan_mode_response
            Description: Respond to the user's inquiry in an effort to plan a solution to the user's task. This tool should be used when you need to provide a response to a question or statement from the user about how you plan to accomplish the task. This tool is only available in PLAN MODE. The environment_details will specify the current mode, if it is not PLAN MODE then you should not use this tool. Depending on the user's message, you may ask questions to get clarification about the user's request, architect a solution to the task, and to brainstorm ideas with the user. For example, if the user's task is to create a website, you may start by asking some clarifying questions, then present a detailed plan for how you will accomplish the task given the context, and perhaps engage in a back and forth to finalize the details before the user switches you to ACT MODE to implement the solution.
            Parameters:
            - response: (required) The response to provide to the user. Do not try to use tools in this parameter, this is simply a chat response.
            Usage:
            <plan_mode_response>
            <response>Your response here</response>
            </plan_mode_response>
        """.trimIndent()
    }
}
