/*
 * Handles the model's browser_action tool calls. doExecute reads action and url from the tool
 * context. While a block is still streaming, it only previews a launch ask. Once the block is
 * complete, it checks the parameters and adjusts the composer's mistake counter. A valid launch
 * asks for approval, fetches the page text with getURLContent and pushes it as the result; close
 * pushes a closing note, and any other action pushes a tool error. getDescription writes the
 * prompt section, using the viewport size from the description context.
 */
package cn.lordario.kilo.jetbrains.composer.tools.browser

import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.service.getURLContent
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName

/**
 * browser_action in its plainest form: "launch" opens a page (after approval) and returns its
 * text, "close" ends the session. Offered only when the model supports computer use.
 */
class BrowserActionTool : BaseToolExecutor(ToolName.BROWSER_ACTION) {

    override fun getRequiredParameters(): List<String> = listOf("action")

    override fun getOptionalParameters(): List<String> = listOf("url", "coordinate", "text")

    override suspend fun doExecute(context: ToolContext) {
        val action = context.getParam("action")
        val url = context.getParam("url")
        try {
            // A streaming block never pushes a result. Only a launch updates its ask, with the url
            // as streamed so far after removeClosingTag, and any failure of that preview is
            // dropped by runCatching.
            if (context.isPartial) {
                if (action == "launch") {
                    runCatching {
                        context.composer.ask(ClineAsk.browser_action_launch, context.composer.removeClosingTag("url", url, true), true)
                    }
                }
                return
            }
            if (action.isNullOrBlank()) {
                // A missing action or url counts as a mistake. The counter goes back to 0 only on
                // a launch with a url or on close, and an unknown action leaves it unchanged.
                context.composer.consecutiveMistakeCount++
                context.composer.pushToolResult(context.composer.sayAndCreateMissingParamError("browser_action", "action"), context.block)
                return
            }
            when (action) {
                "launch" -> {
                    if (url.isNullOrBlank()) {
                        context.composer.consecutiveMistakeCount++
                        context.composer.pushToolResult(context.composer.sayAndCreateMissingParamError("browser_action", "url"), context.block)
                        return
                    }
                    context.composer.consecutiveMistakeCount = 0
                    // If approval is refused, this method returns without saying or pushing
                    // anything more.
                    if (!context.composer.askApproval(context.block, ClineAsk.browser_action_launch, url)) return
                    context.composer.say(ClineSay.browser_action_launch, url)
                    // A null page result is sent as empty text, so the pushed result still names
                    // the url.
                    val content = getURLContent(url, context.project) ?: ""
                    context.composer.say(ClineSay.browser_action_result, content)
                    context.composer.pushToolResult(
                        "The browser was launched at $url. The page's content:\n\n$content\n\n" +
                            "(Only launch and close are available here; close the browser before using other tools.)",
                        context.block
                    )
                }
                "close" -> {
                    context.composer.consecutiveMistakeCount = 0
                    context.composer.pushToolResult("The browser has been closed. You may now proceed to using other tools.", context.block)
                }
                else -> context.composer.pushToolResult(
                    ResponseUtil.toolError("The browser action '$action' is not available; use launch to read a page and close to end."),
                    context.block
                )
            }
        } catch (e: IllegalStateException) {
            // A superseded or aborted ask ends the tool quietly.
        } catch (e: Exception) {
            // Any other exception goes to the composer's handleError under this label, together
            // with the current block.
            context.composer.handleError("executing browser action", e, context.block)
        }
    }

    /**
     * The viewport size is inserted from the context; for example, a 900 by 600 viewport gives
     * "shown at 900x600".
     */
    override fun getDescription(context: DescriptionContext): String = """## browser_action
Description: Request to open a web page and read its content. Start each browser session with launch and end it with close; while the browser is open, use no other tool. The page is shown at ${context.browserSettings.viewport.width}x${context.browserSettings.viewport.height}.
Parameters:
- action: (required) One of:
    * launch: open the page at the given url and return its text.
    * close: close the browser.
- url: (required for launch) The URL to open, e.g. http://localhost:3000 or file:///path/to/file.html
Usage:
<browser_action>
<action>launch</action>
<url>https://example.com</url>
</browser_action>"""
}
