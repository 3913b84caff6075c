/*
 * Holds an MCP tool's name, plus an optional description, SDK input schema and two Boolean flags,
 * all null by default.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import io.modelcontextprotocol.kotlin.sdk.Tool

data class McpTool(
    val name: String,
    val description: String? = null,
    val inputSchema: Tool.Input? = null,
    val alwaysAllow: Boolean? = null,
    val enabledForPrompt: Boolean? = null,
)
