/*
 * Wraps an MCP mode string and offers three predefined constants.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

/**
 * Any string is accepted, and equality compares value, so McpMode("off") == OFF.
 */
data class McpMode(val value: String) {
    companion object {
        val FULL = McpMode("full")
        val SERVER_USE_ONLY = McpMode("server-use-only")
        val OFF = McpMode("off")
    }
}
