/*
 * Pairs an McpServer with its MCP SDK client and transport.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.shared.Transport

/**
 * Client and transport may both be null.
 */
class McpConnection(
    val server: McpServer,
    val client: Client?,
    val transport: Transport?
) {
}
