/*
 * Resolves a mode by slug, searching custom modes first and then the default modes, returning null
 * if neither matches.
 */
package cn.lordario.kilo.jetbrains.composer.mode

class FindModeProvider(val slug: String, val customModes: List<ComposerMode>?) :
    ToolModeProvider {

    override fun getMode(): ComposerMode? {
        // 首先在自定义模式中查找
        customModes?.let {
            val customMode = it.find { mode -> mode.slug == slug }
            if (customMode != null) {
                // A custom mode shadows any default that shares its slug.
                return customMode
            }
        }

        // 如果没有找到，则在默认模式中查找
        return ComposerMode.DEFAULT_MODES.find { mode -> mode.slug == slug }
    }

}
