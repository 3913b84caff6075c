/*
 * Holds the result of reading a resource: optional metadata plus the list of returned contents.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

data class McpResourceResponse(
    val _meta: Map<String, Any>? = null,
    val contents: List<McpResourceContent>,
) {
    /**
     * One returned item, identified by its URI; text and blob both default to null.
     */
    data class McpResourceContent(
        val uri: String,
        val mimeType: String? = null,
        val text: String? = null,               // 文本内容
        val blob: String? = null,               // 二进制内容
    )
}
