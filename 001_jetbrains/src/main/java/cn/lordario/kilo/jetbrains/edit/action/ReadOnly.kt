package cn.lordario.kilo.jetbrains.edit.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFile

/**
 * An edit cannot be written into a viewer, a read-only document or a file that is not writable.
 */
fun fileIsReadOnly(virtualFile: VirtualFile, editor: Editor): Boolean =
    editor.isViewer || !editor.document.isWritable || !virtualFile.isWritable

/**
 * True when the event has no editor to write into, or its editor or file is read-only.
 */
fun isReadOnly(e: AnActionEvent): Boolean {
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return true
    val file = editor.virtualFile ?: e.getData(CommonDataKeys.VIRTUAL_FILE)
        ?: return editor.isViewer || !editor.document.isWritable
    return fileIsReadOnly(file, editor)
}
