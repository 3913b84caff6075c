/*
 * Holds mutable provider settings: mode prompts keyed by string, custom modes, the current mode
 * name and custom instructions, all initially null.
 */
package cn.lordario.kilo.jetbrains.composer.dto

import cn.lordario.kilo.jetbrains.composer.mode.ComposerMode
import cn.lordario.kilo.jetbrains.composer.mode.CustomModePrompt

data class ProviderState(
    var customModePrompts: Map<String, CustomModePrompt>? = null,
    var customModes: List<ComposerMode>? = null,
    var mode: String? = null,
    var customInstructions: String? = null
)
