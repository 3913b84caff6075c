package cn.lordario.kilo.jetbrains.composer.tools

/**
 * Tool definitions: groups, always-available tools, experiment ids and display names
 */
object ToolDefinitions {

    /**
     * Tool groups with their associated tools
     */
    val TOOL_GROUPS: Map<ToolGroup, List<ToolName>> = mapOf(
        ToolGroup.READ to listOf(
            ToolName.READ_FILE,
            ToolName.FETCH_INSTRUCTIONS,
            ToolName.SEARCH_FILES,
            ToolName.LIST_FILES,
            ToolName.LIST_CODE_DEFINITION_NAMES
        ),
        ToolGroup.EDIT to listOf(
            ToolName.WRITE_TO_FILE,
            ToolName.REPLACE_IN_FILE,
            ToolName.NEW_RULE
        ),
        ToolGroup.BROWSER to listOf(
            ToolName.BROWSER_ACTION
        ),
        ToolGroup.COMMAND to listOf(
            ToolName.EXECUTE_COMMAND
        ),
        ToolGroup.MCP to listOf(
            ToolName.USE_MCP_TOOL,
            ToolName.ACCESS_MCP_RESOURCE
        ),
        ToolGroup.MEMORY to listOf(
            ToolName.CREATE_MEMORY
        ),
        ToolGroup.INTERACTION to listOf(
            ToolName.ASK_FOLLOWUP_QUESTION,
            ToolName.ATTEMPT_COMPLETION
        ),
        ToolGroup.TASK to listOf(
            ToolName.RUN_SUB_TASK,
            ToolName.NEW_TASK,
            ToolName.UPDATE_TODO_LIST
        )
    )

    /**
     * Tools that are always available
     */
    val ALWAYS_AVAILABLE_TOOLS: List<ToolName> = listOf(
        ToolName.ASK_FOLLOWUP_QUESTION,
        ToolName.ATTEMPT_COMPLETION,
        ToolName.SWITCH_MODE,
        ToolName.NEW_TASK,
        ToolName.UPDATE_TODO_LIST,
        // In no group, so no mode could allow them otherwise
        ToolName.PLAN_MODE_RESPONSE,
        ToolName.RUN_SLASH_COMMAND
    )

    /**
     * Tools that are associated with Experiment Ids
     */
    val EXPERIMENT_IDS: Map<ToolName, String> = mapOf(
        ToolName.RUN_SLASH_COMMAND to "run_slash_command"
    )

    /**
     * Display names for each tool
     */
    val TOOL_DISPLAY_NAMES: Map<ToolName, String> = mapOf(
        ToolName.READ_FILE to "read files",
        ToolName.FETCH_INSTRUCTIONS to "fetch instructions",
        ToolName.WRITE_TO_FILE to "write files",
        ToolName.REPLACE_IN_FILE to "edit files",
        ToolName.NEW_RULE to "create new rule",
        ToolName.LIST_FILES to "list files",
        ToolName.SEARCH_FILES to "search files",
        ToolName.LIST_CODE_DEFINITION_NAMES to "list definitions",
        ToolName.EXECUTE_COMMAND to "run commands",
        ToolName.BROWSER_ACTION to "use browser",
        ToolName.USE_MCP_TOOL to "use MCP tools",
        ToolName.ACCESS_MCP_RESOURCE to "access MCP resources",
        ToolName.ASK_FOLLOWUP_QUESTION to "ask questions",
        ToolName.ATTEMPT_COMPLETION to "complete tasks",
        ToolName.PLAN_MODE_RESPONSE to "respond in plan mode",
        ToolName.CREATE_MEMORY to "create memories",
        ToolName.RUN_SUB_TASK to "run sub-tasks",
        ToolName.SWITCH_MODE to "switch modes",
        ToolName.NEW_TASK to "create new task",
        ToolName.UPDATE_TODO_LIST to "update todo list",
        ToolName.RUN_SLASH_COMMAND to "run slash command"

    )

    /**
     * Get all tools in a specific group
     */
    fun getToolsInGroup(group: ToolGroup): List<ToolName> {
        // Every ToolGroup constant has an entry in TOOL_GROUPS, so the empty-list fallback only
        // covers a group added to the enum without a matching entry.
        return TOOL_GROUPS[group] ?: emptyList()
    }

    /**
     * Get the group that contains a specific tool
     */
    fun getGroupForTool(tool: ToolName): ToolGroup? {
        // mapOf keeps declaration order, so a tool listed in several groups resolves to the first
        // one. Tools in no group, such as SWITCH_MODE, PLAN_MODE_RESPONSE and RUN_SLASH_COMMAND,
        // give null.
        return TOOL_GROUPS.entries.find { it.value.contains(tool) }?.key
    }

    /**
     * Check if a tool is always available
     */
    fun isAlwaysAvailable(tool: ToolName): Boolean {
        // Being always available does not depend on group membership. SWITCH_MODE is listed here
        // but belongs to no group.
        return tool in ALWAYS_AVAILABLE_TOOLS
    }

    /**
     * Get all tools across all groups
     */
    fun getAllTools(): List<ToolName> {
        // Only grouped tools are returned, so SWITCH_MODE, PLAN_MODE_RESPONSE and
        // RUN_SLASH_COMMAND are left out. distinct drops a tool that appears in two groups.
        return TOOL_GROUPS.values.flatten().distinct()
    }

    /**
     * Get the display name for a tool
     */
    fun getDisplayName(tool: ToolName): String {
        // The fallback is built from the enum constant name. For example, READ_FILE would become
        // "read file", but its entry gives "read files".
        return TOOL_DISPLAY_NAMES[tool] ?: tool.name.lowercase().replace('_', ' ')
    }
}
