/*
 * Carries a tool call's result: required SDK content list, with optional metadata map and error
 * flag.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import io.modelcontextprotocol.kotlin.sdk.PromptMessageContent

data class McpToolCallResponse(
    val _meta: Map<String, Any?>? = null,
    val content: List<PromptMessageContent>,
    val isError: Boolean? = null,
)
