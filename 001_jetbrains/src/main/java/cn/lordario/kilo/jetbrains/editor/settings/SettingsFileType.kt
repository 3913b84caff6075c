/*
 * File type for the settings virtual file. It is marked binary and has no extension and no icon,
 * so the IDE does not offer it as editable text.
 */
package cn.lordario.kilo.jetbrains.editor.settings

import com.intellij.openapi.fileTypes.FileType

import javax.swing.Icon

object SettingsFileType : FileType {
    override fun getName(): String {
        return "coderider-settings"
    }

    override fun getDescription(): String {
        return "CodeRider-Kilo Settings"
    }

    override fun getDefaultExtension(): String {
        return ""
    }

    override fun getIcon(): Icon? {
        return null
    }

    override fun isBinary(): Boolean {
        return true
    }
}
