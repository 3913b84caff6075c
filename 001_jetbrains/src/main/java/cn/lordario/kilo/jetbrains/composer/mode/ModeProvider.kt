/*
 * Supplies a fixed, already-built ComposerMode through the ToolModeProvider interface.
 */
package cn.lordario.kilo.jetbrains.composer.mode

class ModeProvider(val composerMode: ComposerMode) : ToolModeProvider {

    override fun getMode(): ComposerMode {
        return composerMode
    }

}
