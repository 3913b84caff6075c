/*
 * Handles the access_mcp_resource tool call. While the call is still streaming, it only shows a
 * partial approval message. Once the call is complete, it checks both parameters, asks for
 * approval, reads the resource through the composer's MCP hub and reports the joined text to both
 * the user and the model. Missing parameters increase the composer's shared mistake counter, and a
 * valid call resets it. getDescription builds the prompt text that tells the model how to call the
 * tool.
 */
package cn.lordario.kilo.jetbrains.composer.tools.mcp

import cn.lordario.kilo.jetbrains.composer.Composer
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName
import com.google.gson.Gson

/**
 * Tool for accessing resources provided by MCP servers.
 */
class AccessMcpResourceTool : BaseToolExecutor(ToolName.ACCESS_MCP_RESOURCE) {

    /**
     * Used only to turn the message maps into JSON for the ask and approval calls.
     */
    private val gson = Gson()

    /**
     * Declares both parameters as required; doExecute still rejects blank values on its own.
     */
    override fun getRequiredParameters(): List<String> = listOf("server_name", "uri")

    override suspend fun doExecute(context: ToolContext) {
        val serverName = context.getParam("server_name")
        val uri = context.getParam("uri")

        try {
            // A partial block strips any trailing closing tag from the streamed values, replaces
            // the earlier partial message and returns before any validation or reading.
            if (context.isPartial) {
                val partialMessage = mapOf(
                    "type" to "access_mcp_resource",
                    "serverName" to context.composer.removeClosingTag("server_name", serverName),
                    "uri" to context.composer.removeClosingTag("uri", uri)
                )
                context.composer.removeLastPartialMessageIfExistsWithType("say", "use_mcp_server")
                // runCatching swallows failures of the partial ask, so a streaming update never
                // reaches handleError.
                runCatching { context.composer.ask(ClineAsk.use_mcp_server, gson.toJson(partialMessage), true) }
                return
            }

            // Validate required parameters
            if (serverName.isNullOrBlank()) {
                // Each missing parameter increments the shared consecutive mistake counter and
                // pushes the error as the tool result, then stops before approval.
                context.composer.consecutiveMistakeCount += 1
                context.composer.pushToolResult(
                    context.composer.sayAndCreateMissingParamError("access_mcp_resource", "server_name"),
                    context.block
                )
                return
            }
            if (uri.isNullOrBlank()) {
                context.composer.consecutiveMistakeCount += 1
                context.composer.pushToolResult(
                    context.composer.sayAndCreateMissingParamError("access_mcp_resource", "uri"),
                    context.block
                )
                return
            }
            // Reset error counter on successful input
            context.composer.consecutiveMistakeCount = 0

            val completeMessage = mapOf(
                "type" to "access_mcp_resource",
                "serverName" to serverName,
                "uri" to uri
            )
            context.composer.showNotificationForApprovalIfAutoApprovalEnabled(
                "CodeRider-Kilo wants to access $uri on $serverName"
            )
            context.composer.removeLastPartialMessageIfExistsWithType("say", "use_mcp_server")
            // If the user rejects, the method returns with nothing further said or pushed.
            val didApprove = context.composer.askApproval(
                context.block, ClineAsk.use_mcp_server, gson.toJson(completeMessage)
            )
            if (!didApprove) {
                return
            }

            // Announces the request with empty text before the hub call, so it shows up before
            // readResource returns.
            context.composer.say(ClineSay.mcp_server_request_started, "")

            val mcpHub = context.composer.mcpHub
            val resourceResult = mcpHub.readResource(serverName, uri)

            // Blank and null texts are dropped and the rest are joined with blank lines, so ["a",
            // "", null, "b"] gives "a\n\nb". A null result, null contents or no remaining text
            // gives "(Empty response)".
            val resourceResultPretty = resourceResult?.contents
                ?.map { item -> item.text?.takeIf { it.isNotBlank() } }
                ?.filterNotNull()
                ?.joinToString("\n\n")
                ?.takeIf { it.isNotEmpty() }
                ?: "(Empty response)"

            // The same text is shown to the user and pushed as the tool result.
            context.composer.say(ClineSay.mcp_server_response, resourceResultPretty)
            context.composer.pushToolResult(
                ResponseUtil.toolResult(resourceResultPretty),
                context.block
            )
        } catch (e: Exception) {
            // Exceptions from validation, approval or the hub read all end here, reported against
            // the current tool block.
            context.composer.handleError("accessing MCP resource", e, context.block)
        }
    }

    override fun getDescription(context: DescriptionContext): String {
        // The example is added only when the hub mode is anything other than "off"; with "off",
        // the usage section ends without one.
        val modeSection = if (context.mcpHub.mode != "off") {
            "    \nExample: Requesting to access an MCP resource\n\n" +
                "<access_mcp_resource>\n" +
                "<server_name>weather-server</server_name>\n" +
                "<uri>weather://san-francisco/current</uri>\n" +
                "</access_mcp_resource>    "
        } else {
            ""
        }

        // The template lines start at column zero, so trimIndent mainly removes the blank first
        // and last lines.
        return """
## access_mcp_resource
Description: Request to access a resource provided by a connected MCP server. Resources represent data sources that can be used as context, such as files, API responses, or system information.
Parameters:
- server_name: (required) The name of the MCP server providing the resource
- uri: (required) The URI identifying the specific resource to access
Usage:
<access_mcp_resource>
<server_name>server name here</server_name>
<uri>resource URI here</uri>
</access_mcp_resource>
$modeSection
""".trimIndent()
    }
}
