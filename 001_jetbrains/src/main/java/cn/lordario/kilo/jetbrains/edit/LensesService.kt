/*
 * Shows code lenses for inline edits as block inlays and sends clicks on them to a command handler
 * for each editor. The two generate functions build the lens lists for the streaming and the
 * finished state. updateLenses turns a list into inlays on the EDT and installs one mouse listener
 * per editor. That listener looks up the handler set by bindCommands at the moment of the click.
 * The entries of all three maps are removed when the editor factory releases their editor.
 */
package cn.lordario.kilo.jetbrains.edit

import cn.lordario.kilo.jetbrains.common.Range
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.edit.common.INLINE_EDIT_ACCEPT
import cn.lordario.kilo.jetbrains.edit.common.INLINE_EDIT_REJECT
import cn.lordario.kilo.jetbrains.edit.common.INLINE_EDIT_STOP
import cn.lordario.kilo.jetbrains.edit.common.ProtocolCodeLens
import cn.lordario.kilo.jetbrains.edit.common.ProtocolCommand
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.Graphics
import java.awt.Rectangle
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows the code lenses of inline edits: each lens is a block inlay above the line of its range
 * start, and a click on a lens with a command hands the command to the edit bound to the editor.
 */
@Service(Service.Level.PROJECT)
class LensesService(private val project: Project) {

    /**
     * Inlays currently shown for each editor; clearNow disposes them and removes the entry.
     */
    private val lenses = ConcurrentHashMap<Editor, List<Inlay<*>>>()
    /**
     * At most one handler per editor; a later bindCommands overwrites the earlier one.
     */
    private val commandHandlers = ConcurrentHashMap<Editor, (String) -> Unit>()
    /**
     * Kept so that editorReleased can remove the exact listener it added.
     */
    private val mouseListeners = ConcurrentHashMap<Editor, EditorMouseListener>()

    init {
        // The project is the parent disposable, so this factory listener is removed when the
        // project is disposed.
        EditorFactory.getInstance().addEditorFactoryListener(object : EditorFactoryListener {
            override fun editorReleased(event: EditorFactoryEvent) {
                val editor = event.editor
                mouseListeners.remove(editor)?.let { editor.removeEditorMouseListener(it) }
                commandHandlers.remove(editor)
                // Only the map entries are removed here; the inlays are not disposed one by one.
                lenses.remove(editor)
            }
        }, project)
    }

    companion object {
        fun getInstance(project: Project): LensesService = project.service<LensesService>()
    }

    /**
     * The tip shown while the edit streams, and a lens that stops it.
     */
    fun generateInlineEditStartLense(range: Range, taskId: String): List<ProtocolCodeLens>? = listOf(
        ProtocolCodeLens(range, ProtocolCommand(getMessage("inline.edit.generating"))),
        ProtocolCodeLens(range, ProtocolCommand(getMessage("inline.edit.stop"), INLINE_EDIT_STOP, listOf(taskId))),
    )

    /**
     * Accept and reject, once the edit has streamed.
     */
    fun generateInlineEditEndLense(range: Range, taskId: String): List<ProtocolCodeLens>? = listOf(
        ProtocolCodeLens(range, ProtocolCommand(getMessage("accept"), INLINE_EDIT_ACCEPT, listOf(taskId))),
        ProtocolCodeLens(range, ProtocolCommand(getMessage("reject"), INLINE_EDIT_REJECT, listOf(taskId))),
    )

    /**
     * Replaces the editor's lenses with the given ones (none when null). path is the file's URL.
     */
    fun updateLenses(editor: Editor, path: String, file: VirtualFile, lenses: List<ProtocolCodeLens>?) {
        runOnEdt {
            // Old lenses are cleared first, so a null or empty list simply clears the editor.
            clearNow(editor)
            if (editor.isDisposed || lenses.isNullOrEmpty()) return@runOnEdt
            val document = editor.document
            val inlays = lenses.mapIndexedNotNull { index, lens ->
                val offset = lens.range.start.coerceIn(0, document.textLength)
                val lineStart = document.getLineStartOffset(document.getLineNumber(offset))
                // Each lens is shown above its line start; priorities count down in list order,
                // e.g. two lenses get 2 and 1, so lenses on the same line have distinct
                // priorities.
                editor.inlayModel.addBlockElement(lineStart, false, true, lenses.size - index, LensRenderer(lens))
            }
            // this.lenses names the field, because the parameter has the same name.
            this.lenses[editor] = inlays
            // The listener is added only once a set of lenses is shown, and at most once per
            // editor.
            ensureMouseListener(editor)
        }
    }

    fun clearLenses(editor: Editor) {
        runOnEdt { clearNow(editor) }
    }

    /**
     * Lens commands clicked in the editor go to handler, until another edit binds the editor.
     */
    fun bindCommands(editor: Editor, handler: (String) -> Unit) {
        commandHandlers[editor] = handler
    }

    fun unbindCommands(editor: Editor, handler: (String) -> Unit) {
        // The entry is removed only when the stored handler is this same one, so an edit that was
        // replaced cannot unbind the edit that replaced it.
        commandHandlers.remove(editor, handler)
    }

    private fun clearNow(editor: Editor) {
        lenses.remove(editor)?.forEach { if (it.isValid) Disposer.dispose(it) }
    }

    private fun ensureMouseListener(editor: Editor) {
        mouseListeners.computeIfAbsent(editor) {
            val listener = object : EditorMouseListener {
                override fun mouseClicked(event: EditorMouseEvent) {
                    // Clicks outside a lens inlay, or on a lens without a command, pass through
                    // unconsumed.
                    val lens = (event.inlay?.renderer as? LensRenderer)?.lens ?: return
                    val command = lens.command.command ?: return
                    event.consume()
                    // The click is consumed even when no handler is bound, and the handler is read
                    // at click time, so rebinding needs no new listener.
                    commandHandlers[editor]?.invoke(command)
                }
            }
            editor.addEditorMouseListener(listener)
            listener
        }
    }

    private fun runOnEdt(block: () -> Unit) {
        val application = ApplicationManager.getApplication()
        // Off the EDT, the block is posted to run later, so callers must not expect the lenses to
        // change before this returns.
        if (application.isDispatchThread) block() else application.invokeLater(block)
    }
}

/**
 * Draws a lens title; one with a command looks like a link.
 */
class LensRenderer(val lens: ProtocolCodeLens) : EditorCustomElementRenderer {
    /**
     * The width is estimated from the title's length rather than from font metrics: 7 px per
     * character plus 8 px; e.g. a 6-character title gives 50 px.
     */
    override fun calcWidthInPixels(inlay: Inlay<*>): Int = lens.command.title.length * 7 + 8

    override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
        // JBColor takes a light-theme and a dark-theme colour; lenses with a command get blue,
        // plain tips get gray.
        g.color = if (lens.command.command != null) JBColor(Color(0x2F6FD0), Color(0x589DF6)) else JBColor(Color.GRAY, Color.GRAY)
        // The title starts 4 px from the left edge, with its baseline 4 px above the bottom of the
        // region.
        g.drawString(lens.command.title, targetRegion.x + 4, targetRegion.y + targetRegion.height - 4)
    }

    override fun toString(): String = "lens " + lens.command.title
}
