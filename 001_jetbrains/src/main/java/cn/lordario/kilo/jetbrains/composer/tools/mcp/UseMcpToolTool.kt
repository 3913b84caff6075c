/*
 * Runs a tool on a connected MCP server for a tool block, working through the composer. While the
 * block is still streaming, doExecute only refreshes a UI preview and returns. Once the block is
 * complete, it validates the names, parses the arguments as a JSON object, asks the user for
 * approval and then calls mcpHub.callTool. Text and embedded-resource parts of the result are
 * joined, shown, pushed as the tool result and followed by a checkpoint. Validation failures raise
 * the composer's consecutiveMistakeCount, and passing validation resets it; getDescription builds
 * the prompt text for the tool.
 */
package cn.lordario.kilo.jetbrains.composer.tools.mcp

import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName

import com.google.gson.Gson

import io.modelcontextprotocol.kotlin.sdk.EmbeddedResource
import io.modelcontextprotocol.kotlin.sdk.TextContent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * UseMcpToolTool - Executes tools provided by MCP servers
 */
class UseMcpToolTool : BaseToolExecutor(ToolName.USE_MCP_TOOL) {
    /**
     * One Gson instance serializes both the UI message maps and any embedded resources found in a
     * result.
     */
    private val gson = Gson()
    /**
     * All three are listed as required, yet doExecute treats a blank arguments value as no
     * arguments and passes null to callTool.
     */
    override fun getRequiredParameters(): List<String> = listOf("server_name", "tool_name", "arguments")

    override suspend fun doExecute(context: ToolContext) {
        val serverName = context.getParam("server_name")
        val toolName = context.getParam("tool_name")
        val mcpArguments = context.getParam("arguments")

        try {
            // Partial blocks arrive repeatedly while streaming, so each pass replaces the preview
            // instead of adding to it.
            if (context.isPartial) {
                // Stream the partial tool request to the UI
                val partialMessage = mapOf(
                    "type" to "use_mcp_tool",
                    "serverName" to context.composer.removeClosingTag("server_name", serverName),
                    "toolName" to context.composer.removeClosingTag("tool_name", toolName),
                    "arguments" to context.composer.removeClosingTag("arguments", mcpArguments)
                )
                // Called before ask so that an earlier partial message of this kind is cleared
                // before the new one is posted.
                context.composer.removeLastPartialMessageIfExistsWithType("say", "use_mcp_server")
                try {
                    context.composer.ask(ClineAsk.use_mcp_server, gson.toJson(partialMessage), true)
                } catch (error: Throwable) {
                    // Partial updates are best-effort; failures are ignored
                }
                // Returning here means no validation, approval or call happens until the block is
                // complete.
                return
            }

            // Validate required parameters
            if (serverName.isNullOrBlank()) {
                // The mistake counter is cleared only after every check below passes, so repeated
                // bad calls keep adding to it.
                context.composer.consecutiveMistakeCount++
                context.composer.pushToolResult(
                    context.composer.sayAndCreateMissingParamError("use_mcp_tool", "server_name"), context.block
                )
                return
            }

            if (toolName.isNullOrBlank()) {
                context.composer.consecutiveMistakeCount++
                context.composer.pushToolResult(
                    context.composer.sayAndCreateMissingParamError("use_mcp_tool", "tool_name"), context.block
                )
                return
            }

            // Parse arguments as JSON if provided
            val parsedArguments = if (!mcpArguments.isNullOrBlank()) {
                try {
                    // jsonObject throws when the parsed value is not an object, so an array such
                    // as [1,2] lands in the catch just as malformed text does.
                    Json.parseToJsonElement(mcpArguments).jsonObject
                } catch (error: Exception) {
                    context.composer.consecutiveMistakeCount++
                    context.composer.say(
                        ClineSay.error,
                        "CodeRider-Kilo tried to use $toolName with an invalid JSON argument. Retrying..."
                    )

                    // The pushed error names the server and tool, which gives the model what it
                    // needs to retry with corrected JSON.
                    context.composer.pushToolResult(
                        ResponseUtil.toolError(ResponseUtil.invalidMcpToolArgumentError(serverName, toolName)),
                        context.block
                    )
                    return
                }
            } else null

            // Reset consecutive mistake count after successful validation
            context.composer.consecutiveMistakeCount = 0

            // Prepare confirmation message
            val completeMessage = mapOf(
                "type" to "use_mcp_tool", "serverName" to serverName, "toolName" to toolName, "arguments" to mcpArguments
            )

            // Look up the tool's auto-approval setting
            val connection = context.composer.mcpHub.connections[serverName]
            // The safe calls leave server and tool null when the server is not connected or does
            // not offer the named tool.
            val server = connection?.server
            val tool = server?.tools?.find { it.name == toolName }
            tool?.alwaysAllow

            context.composer.showNotificationForApprovalIfAutoApprovalEnabled("CodeRider-Kilo wants to use $toolName on $serverName")

            // Ask for user approval
            context.composer.removeLastPartialMessageIfExistsWithType("say", "use_mcp_server")

            // The approval prompt carries the raw arguments string rather than the parsed object.
            val didApprove = context.composer.askApproval(
                context.block, ClineAsk.use_mcp_server, gson.toJson(completeMessage)
            )
            if (!didApprove) {
                // On rejection the tool is never called, nothing more is said, and no checkpoint
                // is saved.
                return
            }

            // Execute the MCP tool
            context.composer.say(ClineSay.mcp_server_request_started, "")
            val toolResult = context.composer.mcpHub.callTool(serverName, toolName, parsedArguments)

            // Process the result
            val toolResultPretty = ((if (toolResult.isError == true) "Error:\n" else "") + toolResult.content.mapNotNull {
                // Content types other than text and resource are dropped, blank strings are
                // removed after mapping, and the rest are separated by a blank line; for example,
                // isError true with texts "a" and "" gives "Error:\na".
                when (it.type) {
                    "text" -> (it as TextContent).text
                    "resource" -> gson.toJson((it as EmbeddedResource).resource)
                    else -> null
                }
            }.filter(String::isNotBlank).joinToString("\n\n"))

            context.composer.say(ClineSay.mcp_server_response, toolResultPretty)
            context.composer.pushToolResult(ResponseUtil.toolResult(toolResultPretty), context.block)
            // A checkpoint is saved only after a successful call whose result has been pushed.
            context.composer.saveCheckpoint()
        } catch (error: Exception) {
            // Any Exception from validation, approval or the call is passed to handleError with
            // the block, so it does not propagate from doExecute.
            context.composer.handleError("executing MCP tool", error, context.block)
        }
    }

    override fun getDescription(context: DescriptionContext): String {
        // Only the mode value "off" hides the examples; any other value includes them.
        val hasMcpServers = context.mcpHub.mode != "off"
        val exampleText = if (hasMcpServers) {
            """    
Example: Requesting to use an MCP tool

<use_mcp_tool>
<server_name>weather-server</server_name>
<tool_name>get_forecast</tool_name>
<arguments>
{
  "city": "San Francisco",
  "days": 5
}
</arguments>
</use_mcp_tool>

Example: Another example of using an MCP tool (where the server name is a unique identifier such as a URL)

<use_mcp_tool>
<server_name>github.com/modelcontextprotocol/servers/tree/main/src/github</server_name>
<tool_name>create_issue</tool_name>
<arguments>
{
  "owner": "octocat",
  "repo": "hello-world",
  "title": "Found a bug",
  "body": "I'm having a problem with this.",
  "labels": ["bug", "help wanted"],
  "assignees": ["octocat"]
}
</arguments>
</use_mcp_tool>  """
        } else ""

        // When the mode is "off", exampleText is empty, so the description ends right after the
        // usage block.
        return """
## use_mcp_tool
Description: Request to use a tool provided by a connected MCP server. Each MCP server can provide multiple tools with different capabilities. Tools have defined input schemas that specify required and optional parameters.
Parameters:
- server_name: (required) The name of the MCP server providing the tool
- tool_name: (required) The name of the tool to execute
- arguments: (required) A JSON object containing the tool's input parameters, following the tool's input schema
Usage:
<use_mcp_tool>
<server_name>server name here</server_name>
<tool_name>tool name here</tool_name>
<arguments>
{
  "param1": "value1",
  "param2": "value2"
}
</arguments>
</use_mcp_tool>
${exampleText}
""".trimIndent()
    }
}
