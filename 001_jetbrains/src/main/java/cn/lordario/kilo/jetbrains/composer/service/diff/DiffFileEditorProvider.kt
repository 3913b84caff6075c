/*
 * Registers the editor for DiffVirtualFile instances: accept takes only those files, createEditor
 * wraps them in a DiffFileEditor, and the provider stays usable while indexes are being built.
 */
package cn.lordario.kilo.jetbrains.composer.service.diff

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DiffFileEditorProvider : FileEditorProvider, DumbAware {
    override fun accept(project: Project, file: VirtualFile): Boolean = file is DiffVirtualFile

    override fun createEditor(project: Project, file: VirtualFile): FileEditor =
        DiffFileEditor(project, file as DiffVirtualFile)

    override fun getEditorTypeId(): String = "CodeRiderDiffEditor"

    /**
     * Other editors for the same file are hidden, so only the diff view shows.
     */
    override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_OTHER_EDITORS
}
