/*
 * In-memory virtual file that reports SettingsFileType and holds a mutable query map for the
 * settings page.
 */
package cn.lordario.kilo.jetbrains.editor.settings

import com.intellij.openapi.fileTypes.FileType
import com.intellij.testFramework.LightVirtualFile

class SettingsVirtualFile(var queryParam: Map<String, String>? = null) : LightVirtualFile("CodeRider-Kilo Settings") {
    override fun getFileType(): FileType = SettingsFileType
}
