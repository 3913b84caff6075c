/*
 * Runs the follow-up question tool, which asks the user a question, optionally with suggested
 * answers, and returns the reply as the tool result. doExecute reads parameters from the
 * ToolContext and works through the context's composer. While the block is still partial it only
 * shows the streamed question. Once complete it checks the question and updates the composer's
 * mistake counter. It then builds a JSON payload, parsing any suggestions through parseSuggestXml.
 * Finally it asks, echoes the reply as user feedback and pushes it wrapped in answer tags.
 */
package cn.lordario.kilo.jetbrains.composer.tools.interaction

import cn.lordario.kilo.jetbrains.composer.Composer
import cn.lordario.kilo.jetbrains.composer.dto.AskResult
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.psi.XmlElementFactory
import com.intellij.psi.xml.XmlTag

class AskFollowupQuestionTool : BaseToolExecutor(ToolName.ASK_FOLLOWUP_QUESTION) {
    override fun getRequiredParameters(): List<String> = listOf("question")

    override fun getOptionalParameters(): List<String> = listOf("follow_up")

    override suspend fun doExecute(context: ToolContext) {
        try {
            val question = context.getParam("question")

            // While the block is still streaming, the question is shown with its closing tag
            // stripped, and the method returns before any validation or JSON building.
            if (context.isPartial) {
                try {
                    context.composer.ask(
                        ClineAsk.followup,
                        context.composer.removeClosingTag("question", question),
                        true,
                    )
                } catch (e: Throwable) {
                    // Partial updates are best-effort; failures are ignored.
                }
                return
            }

            // A null or empty question raises the composer's consecutive mistake count and is
            // reported as a missing-parameter tool result. No question is asked.
            if (question.isNullOrEmpty()) {
                context.composer.consecutiveMistakeCount++
                context.composer.pushToolResult(
                    context.composer.sayAndCreateMissingParamError("ask_followup_question", "question"),
                    context.block,
                )
                return
            }

            // A valid question resets the mistake streak to zero.
            context.composer.consecutiveMistakeCount = 0

            val followupJson = JsonObject()
            followupJson.addProperty("question", question)

            val suggestText = context.getParam("follow_up")
            // The "suggest" array is added only when follow_up was given. A follow_up with no
            // suggest tags still yields an empty array.
            if (suggestText != null) {
                val suggest = JsonArray()
                followupJson.add("suggest", suggest)
                val suggestions = parseSuggestXml(context.project, suggestText)
                suggestions.forEach { suggest.add(it.toJsonObject()) }
            }

            // Only the text and images of the ask result are used. A null text becomes an empty
            // string in both the feedback and the answer.
            val (_, text, images) = context.composer.ask(ClineAsk.followup, followupJson.toString(), false)
            context.composer.say(ClineSay.user_feedback, text.orEmpty(), images)
            context.composer.pushToolResult(
                ResponseUtil.toolResult("<answer>\n${text.orEmpty()}\n</answer>", images),
                context.block,
            )
        } catch (e: Exception) {
            // Exceptions from any step, including XML parsing, go to the composer's error handling
            // for this block.
            context.composer.handleError("asking question", e, context.block)
        }
    }

    /**
     * Wraps the fragment in a follow_up root so several sibling suggest tags parse as one tag, and
     * reads the PSI inside a read action. Only direct suggest children are kept, and mode is null
     * when the attribute is absent. For example, <suggest mode="code">Run it</suggest> gives
     * Suggest("Run it", "code").
     */
    private fun parseSuggestXml(project: Project, xml: String): List<Suggest> {
        return ReadAction.compute<List<Suggest>, Throwable> {
            val followUp = XmlElementFactory.getInstance(project)
                .createTagFromText("<follow_up>\n$xml\n</follow_up>")
            followUp.subTags
                .filter { it.name == "suggest" }
                .map { Suggest(it.value.text, it.getAttributeValue("mode")) }
        }
    }

    /**
     * Prompt text describing the tool's parameters and expected XML usage.
     */
    override fun getDescription(context: DescriptionContext): String = """## ask_followup_question
Description: Ask the user a question to gather additional information needed to complete the task. This tool should be used when you encounter ambiguities, need clarification, or require more details to proceed effectively. It allows for interactive problem‑solving by enabling direct communication with the user. Use this tool judiciously to maintain a balance between gathering necessary information and avoiding excessive back‑and‑forth.
Parameters:
- question: (required) The question to ask the user. This should be a clear, specific question that addresses the information you need.
- follow_up: (optional) A list of 2-4 suggested answers, each in its own <suggest> tag. Suggestions must be complete, actionable answers without placeholders. Optionally include mode attribute to switch modes (code/architect/etc.)
Usage:
<ask_followup_question>
<question>Your question here</question>
<follow_up>
<suggest>First suggestion</suggest>
<suggest mode="code">Action with mode switch</suggest>
</follow_up>
</ask_followup_question>

Example:
<ask_followup_question>
<question>What is the path to the frontend-config.json file?</question>
<follow_up>
<suggest>./src/frontend-config.json</suggest>
<suggest>./config/frontend-config.json</suggest>
<suggest>./frontend-config.json</suggest>
</follow_up>
</ask_followup_question>"""
}
