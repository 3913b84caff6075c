/*
 * Chat settings whose defaults are mode "code" with the task timeline shown.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class ChatSettings(
    val mode: String = "code",
    val showTaskTimeline: Boolean = true,
) {
    companion object {
        /**
         * Shared instance built from the constructor defaults.
         */
        val DEFAULT = ChatSettings()
    }
}
