/*
 * Gives an optional icon and text for a tool's progress, and either may be null.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class ToolProgressStatus(
    val icon: String? = null,
    val text: String? = null,
)
