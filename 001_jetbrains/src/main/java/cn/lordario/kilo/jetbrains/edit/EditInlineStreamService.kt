package cn.lordario.kilo.jetbrains.edit

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * The inline edit of each editor. An editor is busy from the registration of its edit until the
 * edit is accepted, rejected, stopped or failed.
 */
@Service(Service.Level.PROJECT)
class EditInlineStreamService(private val project: Project) {

    private val handlers = ConcurrentHashMap<Editor, EditStreamHandler>()

    /**
     * An edit still pending in the editor is accepted first, so the new edit's lines and offsets
     * stay valid.
     */
    fun register(handler: EditStreamHandler, editor: Editor) {
        val previous = handlers.put(editor, handler)
        if (previous != null && previous !== handler) previous.accept()
        handler.whenDone { handlers.remove(editor, handler) }
    }

    fun isOnBusy(editor: Editor): Boolean = handlers[editor]?.isActive == true
}
