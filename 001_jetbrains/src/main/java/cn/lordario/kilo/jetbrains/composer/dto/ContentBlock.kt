package cn.lordario.kilo.jetbrains.composer.dto

/**
 * One block of a message to or from the model.
 * @property type "text", "image", "reasoning", "tool_use" or "tool_result"
 * @property text the text of a text block; a streamed chunk carries the whole reply so far
 * @property isSpeaking true while the reply is still streaming
 * @property summary the reasoning text of a reasoning block
 * @property partial true while the block is not complete
 * @property error true when the block reports a failed tool use
 * @property source the data of an image block
 * @property name the tool name of a tool_use block
 * @property input the parameters of a tool_use block
 * @property content the text of a tool result
 * @property manualRuleList the rules the user named in the text
 */
data class ContentBlock(
    val type: String = "text",
    val text: String? = null,
    val isSpeaking: Boolean = false,
    val summary: String? = null,
    val partial: Boolean = false,
    val error: Boolean = false,
    val source: ImageSource? = null,
    val name: String? = null,
    val input: Map<String, Any?>? = null,
    val content: String? = null,
    val manualRuleList: Set<String>? = null,
) {
    val isError: Boolean
        get() = error
}
