/*
 * Removes the named server connection and logs it; any failure is logged and shown to the user
 * instead of being thrown.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

internal suspend fun McpHub.deleteServerConnection(name: String) {
    try {
        deleteConnection(name)
        logger.info("Deleted MCP server: $name")
    } catch (e: Throwable) {
        logger.error("Failed to delete MCP server: $name", e)
        notify("Failed to delete server: $name, error: ${e.message}")
    }
}
