/*
 * Provides an editor that accepts only SettingsVirtualFile instances and places its tab ahead of
 * the default editor. The companion helpers run on the UI thread through invokeLater. Each looks
 * for the first open SettingsVirtualFile and the first editor for it, cast to SettingsEditor.
 * openSettingsWithNavigation either sends a route to that live editor and focuses its tab, or
 * opens a fresh virtual file that carries the query map. refreshMemory does nothing unless such an
 * editor is open.
 */
package cn.lordario.kilo.jetbrains.editor.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class SettingsEditorProvider : FileEditorProvider {

    override fun accept(project: Project, file: VirtualFile): Boolean {
        // Only files of this exact type are claimed, so other files are left to other providers.
        return file is SettingsVirtualFile
    }

    override fun createEditor(project: Project, file: VirtualFile): FileEditor {
        return SettingsEditor(project, file)
    }

    override fun getEditorTypeId(): String {
        return "coderider-settings-editor"
    }

    override fun getPolicy(): FileEditorPolicy {
        // Places this editor's tab ahead of the default editor for the same file.
        return FileEditorPolicy.PLACE_BEFORE_DEFAULT_EDITOR
    }

    companion object {
        /**
         * 打开设置界面，并通过 WebView 的 path 跳转到指定模块
         * @param project 当前项目
         * @param queryParams 查询参数，会被拼接到 URL 查询字符串中
         *
         * 示例：
         *   openSettingsWithNavigation(project, mapOf("customAgent" to "true", "modelVersion" to "4.5"))
         * 会向 WebView 发送路由路径："/modelConfig?customAgent=true&modelVersion=4.5"
         */
        fun openSettingsWithNavigation(
            project: Project,
            queryParams: Map<String, String>? = null
        ) {
            // Built before the lookup but opened only when no settings editor is found; its
            // queryParam carries the parameters for that first open.
            val file = SettingsVirtualFile(queryParams)
            // Deferred onto the UI thread, so the editor-manager lookup and the opening happen
            // after the current event, whatever thread called this.
            ApplicationManager.getApplication().invokeLater {
                val fileEditorManager = FileEditorManager.getInstance(project)
                val settingsFile = fileEditorManager.openFiles.find { it is SettingsVirtualFile }
                val settingsEditor = settingsFile?.let {
                    // If the first editor is not a SettingsEditor, the cast gives null and the
                    // code falls through to opening a new settings file.
                    fileEditorManager.getEditors(it).firstOrNull() as? SettingsEditor
                }
                if (settingsEditor != null) {
                    // 文件已打开，直接发送路由路径（含查询参数）
                    val queryParamString = queryParams?.entries?.fold("") { acc, next ->
                        if (acc.isNotEmpty()) "$acc&${next.key}=${next.value}" else "${next.key}=${next.value}"
                    } ?: ""
                    // The entries are joined as key=value pairs separated by "&" and inserted
                    // without encoding, so {customAgent=true, modelVersion=4.5} becomes
                    // "/modelConfig?customAgent=true&modelVersion=4.5". A null or empty map gives
                    // "/modelConfig?".
                    settingsEditor.sendRouteMessage("/modelConfig?$queryParamString")
                    // 激活编辑器标签页
                    fileEditorManager.openFile(settingsEditor.getFile(), true)
                } else {
                    // 首次打开：虚拟文件内部持有 queryParam
                    fileEditorManager.openFile(file, true)
                }
            }
        }

        fun refreshMemory(project: Project) {
            ApplicationManager.getApplication().invokeLater {
                val fileEditorManager = FileEditorManager.getInstance(project)
                val settingsFile = fileEditorManager.openFiles.find { it is SettingsVirtualFile }
                val settingsEditor = settingsFile?.let {
                    fileEditorManager.getEditors(it).firstOrNull() as? SettingsEditor
                }
                // Safe-call means nothing happens when no settings editor is open.
                settingsEditor?.refreshMemory()
            }
        }
    }
}
