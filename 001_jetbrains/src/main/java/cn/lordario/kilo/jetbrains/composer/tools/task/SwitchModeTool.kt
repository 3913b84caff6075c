/*
 * Handles the switch_mode tool call. While the call is still streaming, it only shows the partial
 * mode and reason to the user. Once the call is complete, it checks the slug against
 * ComposerModeManager, rejects unknown modes and a switch to the current mode, and asks the user
 * to approve. It then hands the switch to ComposerProvider and reports the old and new mode names
 * as the tool result.
 */
package cn.lordario.kilo.jetbrains.composer.tools.task

import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.mode.ComposerModeManager
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName

import com.google.gson.Gson
import com.intellij.openapi.components.service

import kotlinx.coroutines.delay

/**
 * Request to switch to a different mode.
 */
class SwitchModeTool : BaseToolExecutor(ToolName.SWITCH_MODE) {
    /**
     * One shared Gson instance builds the JSON payloads for both the partial and the approval
     * asks.
     */
    private val gson = Gson()

    override fun getRequiredParameters(): List<String> {
        return listOf("mode_slug")
    }

    override fun getOptionalParameters(): List<String> {
        return listOf("reason")
    }

    override suspend fun doExecute(context: ToolContext) {
        val modeSlug = context.getParam("mode_slug")
        val reason = context.getParam("reason")

        try {
            // A partial call strips any unfinished closing tags from the values and returns before
            // validation, so nothing is counted as a mistake while tags are still arriving.
            if (context.isPartial) {
                val partialMessage = gson.toJson(
                    mapOf(
                        "tool" to "switchMode",
                        "mode" to context.composer.removeClosingTag("mode_slug", modeSlug, true),
                        "reason" to context.composer.removeClosingTag("reason", reason, true)
                    )
                )
                context.composer.ask(ClineAsk.tool, partialMessage, true)
                return
            }

            // Validate required parameter
            if (modeSlug.isNullOrBlank()) {
                // Only a missing or blank slug raises the consecutive mistake count; the
                // invalid-mode and same-mode errors below record a tool error without touching it.
                context.composer.consecutiveMistakeCount++
                context.composer.recordToolError("switch_mode")
                context.composer.pushToolResult(
                    context.composer.sayAndCreateMissingParamError("switch_mode", "mode_slug"),
                    context.block
                )
                return
            }

            // The count is reset before the mode checks, so an unknown or unchanged mode still
            // leaves it at zero.
            context.composer.consecutiveMistakeCount = 0

            // Get the mode manager
            val modeManager = context.project.service<ComposerModeManager>()

            // Check if the mode exists
            val targetMode = modeManager.getModeBySlug(modeSlug)
            if (targetMode == null) {
                context.composer.recordToolError("switch_mode")
                context.composer.pushToolResult(ResponseUtil.toolError("Invalid mode: $modeSlug"), context.block)
                return
            }
            
            // Check for self-switch
            val currentMode = ComposerConfiguration.getInstance().state.mode
            // The comparison uses the raw slug stored in configuration, so a current mode "code"
            // with mode_slug "code" produces the "Already in" error.
            if (currentMode == modeSlug) {
                context.composer.recordToolError("switch_mode")
                context.composer.pushToolResult(
                    ResponseUtil.toolError("Already in ${targetMode.name} mode."),
                    context.block
                )
                return
            }

            // Prepare the tool message for approval
            val toolMessage = gson.toJson(
                mapOf(
                    "tool" to "switchMode",
                    "mode" to modeSlug,
                    "reason" to reason
                )
            )

            // Request approval for mode switch
            val approved = context.composer.askApproval(context.block, ClineAsk.tool, toolMessage)
            // If the user rejects the switch, the method returns without switching and without
            // pushing a success result.
            if (!approved) {
                return
            }

            // Handle mode switch through the provider
            val provider = context.project.getService(ComposerProvider::class.java)
            provider.handleModeSwitch(modeSlug)

            // currentMode was read before handleModeSwitch, so this names the previous mode,
            // falling back to the raw slug if the manager no longer knows it.
            val currentModeName = modeManager.getModeBySlug(currentMode)?.name ?: currentMode
            // With a null reason, the message ends with the target mode name followed by a period;
            // otherwise " because: " and the reason come before the period.
            context.composer.pushToolResult(
                "Successfully switched from ${currentModeName} mode to ${targetMode.name} mode" +
                        (if (reason != null) " because: $reason" else "") + ".",
                context.block
            )
            // Short pause before returning
            delay(500)
        } catch (e: IllegalStateException) {
            // An IllegalStateException ends the call silently, while any other Throwable goes to
            // handleError with the "switch mode" label.
            return
        } catch (e: Throwable) {
            context.composer.handleError("switch mode", e, context.block)
        }
    }

    /**
     * This text is the tool documentation given to the model: the parameters, the XML usage form
     * and an example call.
     */
    override fun getDescription(context: DescriptionContext): String {
        return """## switch_mode
Description: Request to switch to a different mode. This tool allows modes to request switching to another mode when needed, such as switching to Code mode to make code changes. The user must approve the mode switch.
Parameters:
- mode_slug: (required) The slug of the mode to switch to (e.g., "code", "ask", "architect")
- reason: (optional) The reason for switching modes
Usage:
<switch_mode>
<mode_slug>Mode slug here</mode_slug>
<reason>Reason for switching here</reason>
</switch_mode>

Example: Requesting to switch to code mode
<switch_mode>
<mode_slug>code</mode_slug>
<reason>Need to make code changes</reason>
</switch_mode>"""
    }
}
