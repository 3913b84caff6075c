/*
 * Holds optional prompt overrides for one mode and applies them to a copy of it.
 */
package cn.lordario.kilo.jetbrains.composer.mode

/**
 * Prompt-related properties that override those of a mode when set.
 */
data class CustomModePrompt(
    var roleDefinition: String? = null,
    var customInstructions: String? = null,
    var whenToUse: String? = null,
    var description: String? = null
) {
    /**
     * Builds a copy of the mode in which each non-null field of this prompt replaces the mode's
     * field. Null fields keep the mode's value, and the mode passed in is not modified.
     */
    fun cloneModeWithNewPrompt(mode: ComposerMode): ComposerMode {
        val roleDefinition = this@CustomModePrompt.roleDefinition ?: mode.roleDefinition
        val customInstructions = this@CustomModePrompt.customInstructions ?: mode.customInstructions
        val whenToUse = this@CustomModePrompt.whenToUse ?: mode.whenToUse
        val description = this@CustomModePrompt.description ?: mode.description
        return mode.copy(
            roleDefinition = roleDefinition,
            whenToUse = whenToUse,
            description = description,
            customInstructions = customInstructions
        )
    }
}
