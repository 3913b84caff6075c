/*
 * Lists the values that the nullable say field of ClineMessage can hold, each naming a kind of
 * message.
 */
package cn.lordario.kilo.jetbrains.composer.dto

/** Kilo Say 类型 */
enum class ClineSay {
    /**
     * Constants use lower snake case, so name() and valueOf() work on exactly these strings, and
     * renaming a constant changes its string.
     */
    task,
    error,
    api_req_started,
    api_req_finished,
    api_req_deleted,
    api_req_retried,
    api_req_retry_delayed,
    text,
    image,
    reasoning,
    completion_result,
    user_feedback,
    user_feedback_diff,
    command,
    command_output,
    tool,
    shell_integration_warning,
    browser_action_launch,
    browser_action,
    browser_action_result,
    mcp_server_request_started,
    mcp_server_response,
    use_mcp_server,
    subtask_result,
    checkpoint_saved,
    checkpoint_created,
    rooignore_error,
    clineignore_error,
    diff_error,
    condense_context,
    condense_context_error,
    codebase_search_result,
    user_edit_todos
}
