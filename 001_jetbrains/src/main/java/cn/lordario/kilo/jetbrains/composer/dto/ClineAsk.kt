/*
 * Seventeen snake-case constants naming the kinds of ask the code distinguishes.
 */
package cn.lordario.kilo.jetbrains.composer.dto

/**
 * valueOf needs the exact lowercase constant name; any other text, including different casing,
 * throws IllegalArgumentException.
 */
enum class ClineAsk {
    followup,
    command,
    command_output,
    completion_result,
    tool,
    api_req_failed,
    resume_task,
    resume_completed_task,
    mistake_limit_reached,
    browser_action_launch,
    use_mcp_server,
    auto_approval_max_req_reached,
    payment_required_prompt,
    invalid_model,
    report_bug,
    condense,
    plan_mode_response,
}
