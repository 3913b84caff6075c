/*
 * Forwards each editor selection change in a project file to the chat webview. The selected text
 * is read from the document, dropped if too large, and combined into an
 * EditorSelectionChangedEvent. That event also carries zero-based start and end line numbers, the
 * absolute file path and the path relative to the project base. sendToWebview delivers it only
 * when the project's chat window has a webView.
 */
package cn.lordario.kilo.jetbrains.listener

import cn.lordario.kilo.jetbrains.common.EditorSelectionChangedEvent
import cn.lordario.kilo.jetbrains.services.CockpitChatWindow
import cn.lordario.kilo.jetbrains.toolWindow.getCockpitChatWindow
import cn.lordario.kilo.jetbrains.utils.sendToWebview

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * The project is kept to resolve its base path and its chat window on every selection event.
 */
class TextSelectionChangeListener(private val project: Project) : SelectionListener {
    override fun selectionChanged(event: SelectionEvent) {
        val editor: Editor = event.editor
        val document: Document = editor.document

         // An empty selection gives equal offsets and empty text, which still passes the checks
         // below and is sent.
         val selectionStart: Int = event.newRange.startOffset
         val selectionEnd: Int = event.newRange.endOffset

         val selectedText: String = document.getText(event.newRange)
        // Ignore very large selections (1 MiB or more)
        if (selectedText.length >= 1048576) {
            return
        }

         // Line numbers are zero-based, and a selection that ends exactly at the start of a line
         // reports that line as endLine.
         val startLine: Int = document.getLineNumber(selectionStart)
         val endLine: Int = document.getLineNumber(selectionEnd)
         // A document with no backing file stops handling here, so nothing is sent.
         val virtualFile: VirtualFile = FileDocumentManager.getInstance().getFile(document) ?: return
         val filePath: String = virtualFile.path ?: "Unknown Path"
         // Example: base "/p" and path "/p/src/A.kt" give "src/A.kt".
         val relativePath: String = project.basePath?.let { virtualFile.path.removePrefix(it + "/") }
                ?: "Unknown Relative Path"
        // Only files under the project base path are sent to the chat.
        if (project.basePath?.let { filePath.startsWith("$it/") } == true) {
            val editorSelectionChangedEvent =
                EditorSelectionChangedEvent(
                    event = "editorSelectionChanged",
                    startLine = startLine,
                    endLine = endLine,
                    filePath = filePath,
                    selectedText = selectedText,
                    fileRelativePath = relativePath
                )
             // If there is no chat window or it has no webView yet, the event is dropped.
             val cockpitChatWindow: CockpitChatWindow? = project.getCockpitChatWindow()
            cockpitChatWindow?.webView?.let { sendToWebview(editorSelectionChangedEvent, it) }
        }
    }
}
