/*
 * Turns assistant messages into short plain-text labels for a chat transcript. toolDescription
 * summarises one tool call by its name and a single chosen parameter. formatContentBlockToMarkdown
 * renders one content block according to its type string. The two functions are independent and
 * share no state.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.dto.AssistantMessageContent
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.util.unescapeHtml

/**
 * Each known tool shows one parameter in quotes; a null parameter is printed as the text null,
 * except file_pattern, which adds " in '*.kt'" only when present, so search_files with regex foo
 * gives "[search_files for 'foo' in '*.kt']" or "[search_files for 'foo']".
 */
fun toolDescription(block: AssistantMessageContent): String = when (block.name) {
    "read_file" -> "[${block.name} for '${block.getParam("path")}']"
    "write_to_file" -> "[${block.name} for '${block.getParam("path")}']"
    "search_files" -> "[${block.name} for '${block.getParam("regex").unescapeHtml()}'${block.getParam("file_pattern")?.let { " in '$it'" } ?: ""}]"
    "list_files" -> "[${block.name} for '${block.getParam("path")}']"
    "list_code_definition_names" -> "[${block.name} for '${block.getParam("path")}']"
    "ask_followup_question" -> "[${block.name} for '${block.getParam("question")}']"
    "attempt_completion" -> "[${block.name}]"
    "execute_command" -> "[${block.name} for '${block.getParam("command")}']"
    "use_mcp_tool" -> "[${block.name} for '${block.getParam("server_name")}']"
    "access_mcp_resource" -> "[${block.name} for '${block.getParam("server_name")}']"
    "replace_in_file" -> "[${block.name} for '${block.getParam("path")}']"
    "plan_mode_response" -> "[${block.name}]"
    "new_task" -> "[${block.name} for '${block.getParam("message")}']"
    "browser_action" -> "[${block.name} for '${block.getParam("action")}']"
    else -> "[${block.name}]"
}

/**
 * Converts a ContentBlock to a markdown-friendly string representation.
 */
fun formatContentBlockToMarkdown(block: ContentBlock): String {
    // A null text gives an empty string, and any unrecognised type gives a fixed placeholder.
    return when (block.type) {
        "text" -> block.text ?: ""
        "image" -> "[Image]"
        "tool_use" -> {
            // Each input entry goes on its own line with a capitalised key, so path=a.kt gives
            // "Path: a.kt"; a null input prints null under the header.
            val inputStr = block.input?.entries?.joinToString("\n") { (key, value) ->
                val formattedKey = key.replaceFirstChar { it.uppercase() }
                "$formattedKey: $value"
            }
            "[Tool Use: ${block.name}]\n$inputStr"
        }
        "tool_result" -> {
            val errorStr = if (block.isError) " (Error)" else ""
            // The prefix is "[Tool]", or "[Tool (Error)]" when isError is set.
            val prefix = "[Tool${errorStr}]"
            // Null content yields the bare prefix, such as "[Tool (Error)]"; empty content still
            // adds a trailing newline after it.
            block.content?.let { content ->
                "$prefix\n" + content
            } ?: prefix
        }
        else -> "[Unexpected content type]"
    }
}
