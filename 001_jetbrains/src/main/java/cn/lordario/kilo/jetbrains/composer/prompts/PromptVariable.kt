/*
 * Optional prompt settings: workspace, mode, language, shell and operating system.
 */
package cn.lordario.kilo.jetbrains.composer.prompts

data class PromptVariable(
    val workspace: String? = null,
    val mode: String? = null,
    val language: String? = null,
    val shell: String? = null,
    val operatingSystem: String? = null
)
