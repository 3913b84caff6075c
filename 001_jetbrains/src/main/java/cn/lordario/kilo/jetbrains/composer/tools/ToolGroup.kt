package cn.lordario.kilo.jetbrains.composer.tools

/**
 * Tool groups for mode restrictions
 */
enum class ToolGroup {
    /**
     * Each constant is a key in ToolDefinitions.TOOL_GROUPS.
     */
    READ,
    EDIT,
    COMMAND,
    BROWSER,
    MCP,
    MEMORY,
    INTERACTION,
    TASK
}
