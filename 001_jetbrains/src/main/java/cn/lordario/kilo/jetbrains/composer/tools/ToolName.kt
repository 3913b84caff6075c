/*
 * Defines the fixed set of tool kinds and converts each one to and from its snake_case string
 * identifier. This lets tool calls named by a string be mapped to a constant and back. The two
 * conversions are inverses for every constant listed.
 */
package cn.lordario.kilo.jetbrains.composer.tools

/**
 * 工具名称枚举
 */
enum class ToolName {
    READ_FILE,
    FETCH_INSTRUCTIONS,
    WRITE_TO_FILE,
    REPLACE_IN_FILE,
    NEW_RULE,
    LIST_FILES,
    SEARCH_FILES,
    LIST_CODE_DEFINITION_NAMES,
    EXECUTE_COMMAND,
    BROWSER_ACTION,
    USE_MCP_TOOL,
    ACCESS_MCP_RESOURCE,
    ASK_FOLLOWUP_QUESTION,
    ATTEMPT_COMPLETION,
    PLAN_MODE_RESPONSE,
    CREATE_MEMORY,
    RUN_SUB_TASK,
    NEW_TASK,
    SWITCH_MODE,
    RUN_SLASH_COMMAND,
    UPDATE_TODO_LIST;

    /**
     * 转换为工具标识符
     */
    fun toIdentifier(): String = when (this) {
        // The when is exhaustive, so adding a constant forces a branch here. Each identifier is
        // the constant name in lower case, e.g. LIST_CODE_DEFINITION_NAMES gives
        // "list_code_definition_names".
        READ_FILE -> "read_file"
        FETCH_INSTRUCTIONS -> "fetch_instructions"
        WRITE_TO_FILE -> "write_to_file"
        REPLACE_IN_FILE -> "replace_in_file"
        NEW_RULE -> "new_rule"
        LIST_FILES -> "list_files"
        SEARCH_FILES -> "search_files"
        LIST_CODE_DEFINITION_NAMES -> "list_code_definition_names"
        EXECUTE_COMMAND -> "execute_command"
        BROWSER_ACTION -> "browser_action"
        USE_MCP_TOOL -> "use_mcp_tool"
        ACCESS_MCP_RESOURCE -> "access_mcp_resource"
        ASK_FOLLOWUP_QUESTION -> "ask_followup_question"
        ATTEMPT_COMPLETION -> "attempt_completion"
        PLAN_MODE_RESPONSE -> "plan_mode_response"
        CREATE_MEMORY -> "create_memory"
        RUN_SUB_TASK -> "run_sub_task"
        NEW_TASK -> "new_task"
        SWITCH_MODE -> "switch_mode"
        RUN_SLASH_COMMAND -> "run_slash_command"
        UPDATE_TODO_LIST -> "update_todo_list"
    }

    companion object {
        fun fromIdentifier(identifier: String): ToolName? {
            // Matching is exact and case-sensitive: "read_file" gives READ_FILE, while
            // "Read_File", " read_file" or any unknown text gives null. Unlike toIdentifier,
            // nothing forces a new constant to be added here, so both lists must be kept in step
            // for round trips to hold.
            return when (identifier) {
                "read_file" -> READ_FILE
                "fetch_instructions" -> FETCH_INSTRUCTIONS
                "write_to_file" -> WRITE_TO_FILE
                "replace_in_file" -> REPLACE_IN_FILE
                "new_rule" -> NEW_RULE
                "list_files" -> LIST_FILES
                "search_files" -> SEARCH_FILES
                "list_code_definition_names" -> LIST_CODE_DEFINITION_NAMES
                "execute_command" -> EXECUTE_COMMAND
                "browser_action" -> BROWSER_ACTION
                "use_mcp_tool" -> USE_MCP_TOOL
                "access_mcp_resource" -> ACCESS_MCP_RESOURCE
                "ask_followup_question" -> ASK_FOLLOWUP_QUESTION
                "attempt_completion" -> ATTEMPT_COMPLETION
                "plan_mode_response" -> PLAN_MODE_RESPONSE
                "create_memory" -> CREATE_MEMORY
                "run_sub_task" -> RUN_SUB_TASK
                "new_task" -> NEW_TASK
                "switch_mode" -> SWITCH_MODE
                "run_slash_command" -> RUN_SLASH_COMMAND
                "update_todo_list" -> UPDATE_TODO_LIST
                else -> null
            }
        }
    }
}
