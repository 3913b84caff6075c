/*
 * Shows a pending change to one file inside an IntelliJ editor tab, either as a side-by-side diff
 * of the original and edited text or, while the edit is unfinished, as a read-only viewer of the
 * edited text. The constructor picks the view from diffFile.isFinished. Later calls to showDiff or
 * showEditFile refresh the content, creating the diff panel or viewer when it is missing and
 * swapping it into the shared panel. Loading runs on a scope owned by the editor, with Swing work
 * switched to the EDT. Optional Reject and Accept buttons delegate to the project's
 * DiffViewProvider, then reopen the real file and fire the matching callback.
 */
package cn.lordario.kilo.jetbrains.composer.service.diff

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.utils.setText
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.DiffRequestPanel
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.beans.PropertyChangeListener
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.UIManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiffFileEditor(private val project: Project, private val diffFile: DiffVirtualFile) : UserDataHolderBase(), FileEditor {
    val logger = Logger.getInstance("DiffFileEditor")
    /**
     * Stays null until the diff view is first built, and getPreferredFocusedComponent returns null
     * while it is.
     */
    private var diffPanel: DiffRequestPanel? = null
    /**
     * Both init branches assign this before calling showDiff or showEditFile, which read it.
     */
    private lateinit var panel: JPanel
    /**
     * SupervisorJob keeps one failed load from cancelling later launches; dispose cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Written by showDiff from inside its background read action with the edited side of the
     * request.
     */
    private var editedContent: DocumentContent? = null
    /**
     * Null in diff mode until showEditFile creates a viewer.
     */
    private var editor: Editor? = null

    // 黑名单中的文件类型按纯文本处理
    private fun safeFileType(): com.intellij.openapi.fileTypes.FileType {
        val ft = diffFile.diffFileType
        // Matching is by FileType.name, so a "Markdown" type is shown as PLAIN_TEXT and gets no
        // language highlighting.
        if (fileTypeBlackList.contains(ft.name)) {
            return FileTypes.PLAIN_TEXT
        }
        return ft
    }

    init {
        // Finished edits open as a diff; unfinished ones open as a plain viewer of the edited
        // text.
        if (diffFile.isFinished) {
            diffPanel = DiffManager.getInstance().createRequestPanel(project, this, null).apply {
                component.autoscrolls = true
            }

            panel = JPanel(BorderLayout()).apply {
                add(diffPanel!!.component, BorderLayout.CENTER)
                if (!diffFile.hideButton) {
                    add(createButtonPanel(), BorderLayout.SOUTH)
                }
            }
            // diffPanel is already set here, so showDiff skips the rebuild and only loads the
            // request.
            showDiff()
        } else {
            // IntelliJ documents accept only "\n", so "a\r\nb\rc" becomes "a\nb\nc". The final
            // true makes the editor a viewer.
            editor = EditorFactory.getInstance().createEditor(
                EditorFactory.getInstance().createDocument(diffFile.editedText.replace("\r\n", "\n").replace("\r", "\n")),
                project,
                safeFileType(),
                true
            ).apply {
                // 显示行号
                when (this) {
                    is EditorEx -> {
                        settings.isLineNumbersShown = true
                    }
                }
            }
            panel = JPanel(BorderLayout()).apply {
                this.add(editor!!.component, BorderLayout.CENTER)
                if (!diffFile.hideButton) {
                    add(createButtonPanel(), BorderLayout.SOUTH)
                }
            }
            // The editor already exists at this point, so showEditFile only syncs the document
            // text.
            showEditFile()
        }
    }

    private fun createButtonPanel(): JPanel {
        val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT))

        // 拒绝按钮
        val rejectButton = JButton(getMessage("reject")).apply {
            addActionListener {
                // Revert runs first. Opening the file and the reject callback are queued with
                // invokeLater so they come after it.
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        val viewProvider = project.service<DiffViewProvider>()
                        viewProvider.revert(diffFile.filePath)
                        invokeLater {
                            // 打开对应的文件
                            diffFile.vf?.let { file ->
                                FileEditorManager.getInstance(project).openFile(file, true)
                            }
                            diffFile.rejectCallback?.invoke()
                        }
                    } catch (t: Throwable) {
                        // A failure is only printed; the file is not reopened and rejectCallback
                        // is not invoked.
                        t.printStackTrace()
                    }
                }
            }
        }
        buttonPanel.add(rejectButton)

        // 接受按钮（加色）
        val acceptButton = JButton(getMessage("accept"))
        // Uses the look-and-feel's default-button colour, or blue when that key is absent.
        val okFill = UIManager.getColor("Button.default.startBackground") ?: JBColor.BLUE
        // These client properties are read by the IDE look-and-feel to tint the button, normally
        // and when focused.
        acceptButton.putClientProperty("JButton.backgroundColor", okFill)
        acceptButton.putClientProperty("JButton.focusedBackgroundColor", okFill)
        acceptButton.isOpaque = true
        acceptButton.isContentAreaFilled = true
        // Mirrors the reject flow, calling accept and then acceptCallback.
        acceptButton.addActionListener {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    val viewProvider = project.service<DiffViewProvider>()
                    viewProvider.accept(diffFile.filePath)
                    invokeLater {
                        // 打开对应的文件
                        diffFile.vf?.let { file ->
                            FileEditorManager.getInstance(project).openFile(file, true)
                        }
                        diffFile.acceptCallback?.invoke()
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        }
        buttonPanel.add(acceptButton)
        return buttonPanel
    }

    fun showEditFile() {
        val fileType = safeFileType()
        scope.launch {
            withContext(Dispatchers.EDT) {
                // This branch is reached when switching from diff mode: it builds the viewer and
                // replaces the panel's centre content.
                if (editor == null) {
                    editor = EditorFactory.getInstance().createEditor(
                        EditorFactory.getInstance().createDocument(diffFile.editedText),
                        project,
                        fileType,
                        true
                    ).apply {
                        when (this) {
                            is EditorEx -> {
                                settings.isLineNumbersShown = true
                            }
                        }
                    }
                    panel.removeAll()
                    panel.add(editor!!.component, BorderLayout.CENTER)
                    panel.revalidate()
                    panel.repaint()
                }
                val doc = editor!!.document
                // Rewrites the document only when its text differs from editedText. Document
                // changes must go through a write command.
                if (doc.text != diffFile.editedText) {
                    val normalizedText = diffFile.editedText.replace("\r\n", "\n").replace("\r", "\n")
                    com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(project) {
                        setText(doc, normalizedText)
                    }
                }
            }
        }
    }

    fun showDiff() {
        val fileType = safeFileType()
        // This branch is reached when switching from edit mode: it builds the diff panel and
        // replaces the panel's centre content.
        if (diffPanel == null) {
            diffPanel = DiffManager.getInstance().createRequestPanel(project, this, null).apply {
                component.autoscrolls = true
                when (this) {
                    is EditorEx -> {
                        settings?.isLineNumbersShown = true
                    }
                }
            }
            panel.removeAll()
            panel.add(diffPanel!!.component, BorderLayout.CENTER)
            panel.revalidate()
            panel.repaint()
        }

        scope.launch {
            // Contents are built in a non-blocking read action that expires with the project.
            // executeSynchronously waits for it on the scope's Default thread.
            val diffRequest: SimpleDiffRequest = ReadAction.nonBlocking<SimpleDiffRequest> {
                val contentFactory = DiffContentFactory.getInstance()
                val originalContent = contentFactory.create(diffFile.originText, fileType)
                val newContent = contentFactory.create(diffFile.editedText, fileType)
                editedContent = newContent // 设置为可编辑内容
                SimpleDiffRequest(
                    diffFile.displayName,
                    originalContent,
                    newContent,
                    "Original",
                    "Edited"
                )
            }.expireWith(project).executeSynchronously()

            // setRequest touches Swing components, so it runs on the EDT.
            withContext(Dispatchers.EDT) {
                diffPanel?.let {
                    it.setRequest(diffRequest)
                }
            }
        }
    }

    override fun getComponent(): JComponent {
        return panel
    }

    override fun getPreferredFocusedComponent(): JComponent? {
        return if (diffPanel != null) {
            diffPanel!!.preferredFocusedComponent
        } else {
            null
        }
    }

    override fun getName(): String {
        return diffFile.displayName
    }

    /**
     * No editor state is saved or restored.
     */
    override fun setState(state: FileEditorState) {}

    /**
     * Always false, so the tab never appears modified.
     */
    override fun isModified(): Boolean {
        return false
    }

    /**
     * Always true, so the tab is never treated as invalid.
     */
    override fun isValid(): Boolean {
        return true
    }

    override fun addPropertyChangeListener(listener: PropertyChangeListener) {}

    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

    /**
     * Cancels pending loads first so none touch the panel or editor after they are released.
     */
    override fun dispose() {
        scope.cancel()
        diffPanel?.dispose()
        editor?.let { EditorFactory.getInstance().releaseEditor(it) }
        editor = null
    }

    /**
     * Returns the DiffVirtualFile this editor was opened for.
     */
    override fun getFile(): VirtualFile {
        return diffFile
    }
}

/**
 * File type names that safeFileType replaces with plain text.
 */
val fileTypeBlackList = setOf("Markdown")
