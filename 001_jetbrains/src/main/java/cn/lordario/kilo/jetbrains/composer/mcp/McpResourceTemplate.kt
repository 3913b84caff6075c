/*
 * Describes a resource URI template with its name and an optional description and MIME type.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

data class McpResourceTemplate(
    val uriTemplate: String,
    val name: String,
    val description: String? = null,
    val mimeType: String? = null,
)
