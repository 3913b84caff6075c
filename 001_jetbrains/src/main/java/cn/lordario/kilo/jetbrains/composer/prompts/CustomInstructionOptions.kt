/*
 * Extra inputs for custom-instruction assembly; every field defaults to null.
 */
package cn.lordario.kilo.jetbrains.composer.prompts

data class CustomInstructionOptions(
    val rooIgnoreInstructions: String? = null,
    val localRulesToggleState: Map<String, Boolean>? = null,
    val globalRulesToggleState: Map<String, Boolean>? = null,
    val settings: Any? = null,
)
