/*
 * Mutable holder for one tool call's name, string parameters and partial flag.
 */
package cn.lordario.kilo.jetbrains.composer.tools

/**
 * 工具调用
 */
class ToolUse {
    val type: String = "tool_use"
    var name: String = ""
    var params: Map<String, String> = emptyMap()
    var partial: Boolean = false
}
