package cn.lordario.kilo.jetbrains.listener

import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.edit.InlineButtonService

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile

/**
 * Each text editor that opens, or is switched to, gets once a TextSelectionChangeListener (its
 * selection goes to the chat page) and, while logged in, the quick-command buttons that the start
 * put on the editors already open. The selection listener goes with the editor.
 */
@Service(Service.Level.PROJECT)
class MyEditorListener(private val project: Project) : FileEditorManagerListener {

    private val selectionListener = TextSelectionChangeListener(project)

    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        source.getEditors(file).forEach { attach(it as? TextEditor, file) }
    }

    override fun selectionChanged(event: FileEditorManagerEvent) {
        attach(event.newEditor as? TextEditor, event.newFile)
    }

    /**
     * The listener may be subscribed again after each login, so an editor is marked once attached.
     */
    private fun attach(textEditor: TextEditor?, file: VirtualFile?) {
        val editor = textEditor?.editor ?: return
        if (editor.getUserData(ATTACHED) == true) return
        editor.putUserData(ATTACHED, true)
        editor.selectionModel.addSelectionListener(selectionListener, textEditor)

        if (CockpitConfiguration.getInstance().needLogin()) return
        val inlineButtonService = project.service<InlineButtonService>()
        file?.findPsiFile(project)?.let { inlineButtonService.generateAllCodeBlockCallButton(it, editor) }
        inlineButtonService.registerListeners(editor)
    }

    companion object {
        private val ATTACHED = Key.create<Boolean>("coderider-kilo.editorListenersAttached")
    }
}
