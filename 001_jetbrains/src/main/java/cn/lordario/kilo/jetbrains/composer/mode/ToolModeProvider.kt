/*
 * Sealed contract for types that may supply a ComposerMode, or null.
 */
package cn.lordario.kilo.jetbrains.composer.mode

sealed interface ToolModeProvider {
    fun getMode(): ComposerMode?
}
