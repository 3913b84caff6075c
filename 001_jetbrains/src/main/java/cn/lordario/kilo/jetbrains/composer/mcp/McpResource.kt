/*
 * Describes an MCP resource by URI and name; MIME type and description are optional and default to
 * null.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

data class McpResource(
    val uri: String,
    val name: String,
    val mimeType: String? = null,
    val description: String? = null,
)
