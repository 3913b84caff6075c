package cn.lordario.kilo.jetbrains.utils

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

/**
 * Documents accept only "\n" line breaks, and text from a page may carry "\r\n".
 */
private fun normalizeLineBreaks(text: String): String = text.replace("\r\n", "\n").replace('\r', '\n')

/**
 * The document helpers must run inside a write action.
 */
fun insertString(document: Document, offset: Int, text: String) {
    document.insertString(offset, normalizeLineBreaks(text))
}

fun replaceString(document: Document, start: Int, end: Int, text: String) {
    document.replaceString(start, end, normalizeLineBreaks(text))
}

fun setText(document: Document, text: String) {
    document.setText(normalizeLineBreaks(text))
}

/**
 * Replaces the file's content. Must run inside a write action.
 */
fun saveText(file: VirtualFile, text: String) {
    VfsUtil.saveText(file, text)
}

@JvmName("saveFileText")
fun VirtualFile.saveText(text: String) = saveText(this, text)

fun VirtualFile.writeText(text: String) = saveText(this, text)

/**
 * Appends text at the end of the file in the selected editor, on a new line. Does nothing when no
 * text editor is selected.
 */
fun handleAppendToFile(project: Project, text: String) {
    ApplicationManager.getApplication().invokeLater {
        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return@invokeLater
        WriteCommandAction.runWriteCommandAction(project) {
            val document = editor.document
            val separator = if (document.textLength > 0 && !document.text.endsWith("\n")) "\n" else ""
            insertString(document, document.textLength, separator + text)
        }
    }
}

/**
 * Asks where to save, suggesting fileName, then writes content there. A cancelled dialog writes
 * nothing.
 */
fun writeFile(project: Project, fileName: String, content: String) {
    ApplicationManager.getApplication().invokeLater {
        val extension = fileName.substringAfterLast('.', "")
        val extensions = if (extension.isEmpty()) emptyArray() else arrayOf(extension)
        val descriptor = FileSaverDescriptor("Export", "Save $fileName", *extensions)
        val target = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project).save(fileName)
            ?: return@invokeLater
        target.file.writeText(content)
        NotificationGroupManager.getInstance()
            .getNotificationGroup("CodeRider-Kilo")
            .createNotification("Saved to ${target.file.absolutePath}", NotificationType.INFORMATION)
            .notify(project)
    }
}
