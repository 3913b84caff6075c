/*
 * Orders two MCP servers by source; compareValues puts a null source first.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

internal fun compareMcpServersBySource(a: McpServer, b: McpServer): Int {
    return compareValues(a.source, b.source)
}
