/*
 * A file editor that shows a SettingsPanel for a settings virtual file. The panel is built once at
 * construction, and it receives a query parameter only when the file is a SettingsVirtualFile.
 * Route and memory-refresh calls are forwarded to the panel, and dispose releases it. The editor
 * keeps no state, listeners or user data, and it always reports itself valid and unmodified.
 */
package cn.lordario.kilo.jetbrains.editor.settings

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

import java.beans.PropertyChangeListener

import javax.swing.JComponent
import javax.swing.JPanel

class SettingsEditor(
    private val project: Project,
    private val file: VirtualFile
) : FileEditor {
    private val settingsPanel: SettingsPanel
    /**
     * Taken from the panel at construction; a null here makes getComponent and
     * getPreferredFocusedComponent throw.
     */
    private val component: JPanel?

    init {
        // Any other file type passes a null query parameter to the panel.
        val settingFile = file as? SettingsVirtualFile
        settingsPanel = SettingsPanel(project, settingFile?.queryParam)
        component =  settingsPanel.panel
    }

    fun sendRouteMessage(page: String) {
        settingsPanel.sendRouteMessage(page)
    }

    fun refreshMemory() {
        settingsPanel.refreshMemory()
    }

    override fun getComponent(): JComponent {
        return component!!
    }

    override fun getPreferredFocusedComponent(): JComponent {
        return component!!
    }

    override fun getName(): String {
        return "CodeRider-Kilo Settings"
    }

    override fun setState(state: FileEditorState) {
        // no-op
    }

    override fun isModified(): Boolean {
        return false
    }

    override fun isValid(): Boolean {
        return true
    }

    override fun getFile(): VirtualFile {
        return file
    }

    /**
     * The panel's lifetime is tied to this editor, so disposing the editor disposes the panel.
     */
    override fun dispose() {
        settingsPanel.dispose()
    }

    override fun addPropertyChangeListener(listener: PropertyChangeListener) {
        // no-op
    }

    override fun removePropertyChangeListener(listener: PropertyChangeListener) {
        // no-op
    }

    /**
     * User data is never stored, so this returns null even after putUserData.
     */
    override fun <T> getUserData(key: Key<T>): T? {
        return null
    }

    override fun <T> putUserData(key: Key<T>, value: T?) {
        // no-op
    }
}
