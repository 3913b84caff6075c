/*
 * Keeps button inlays for each editor in step with the code blocks of its PSI file, and passes the
 * editor's mouse events to their renderers. registerListeners attaches mouse, motion and document
 * listeners once per editor. Each text change goes to queueRefresh, which turns a burst of changes
 * into one later EDT task; that task commits the document and rebuilds the buttons through
 * generateAllCodeBlockCallButton. The buttons map is shared: generation replaces an editor's list,
 * and hover handling walks that list. Refreshes run only while the editor still has listeners, so
 * unregisterListeners stops rebuilds but leaves the current buttons in place.
 */
package cn.lordario.kilo.jetbrains.edit

import cn.lordario.kilo.jetbrains.common.Range
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.util.elementType
import java.util.concurrent.ConcurrentHashMap

/**
 * Puts the quick-command button (CockpitInlineQuickCommandRender) above each class and function
 * of an editor, and routes the editor's mouse to it: hovering colours it, a click on it opens the
 * quick commands for that code block. The buttons are made again after each change of the text.
 */
@Service(Service.Level.PROJECT)
class InlineButtonService(private val project: Project) {

    /**
     * Holds what registerListeners attached to one editor, so that unregisterListeners can detach
     * exactly those objects; document is the parent disposable of the document listener.
     */
    private class Listeners(
        val mouse: EditorMouseListener,
        val motion: EditorMouseMotionListener,
        val document: Disposable,
    )

    /**
     * Button inlays per editor from the last generation; hover updates walk this list, so buttons
     * that are not stored here are never unhovered.
     */
    private val buttons = ConcurrentHashMap<Editor, List<Inlay<CockpitInlineQuickCommandRender>>>()
    /**
     * An editor's entry here is also what lets its queued refreshes run.
     */
    private val listeners = ConcurrentHashMap<Editor, Listeners>()
    /**
     * Editors that already have a refresh posted; add returns false for further changes until the
     * task runs.
     */
    private val refreshQueued = ConcurrentHashMap.newKeySet<Editor>()

    companion object {
        /**
         * The element types (as the platform's parsers name them) that make a code block.
         */
        private val CODE_BLOCK_TYPES = setOf(
            "CLASS", "METHOD", "FUN",
            "JS:CLASS", "JS:FUNCTION_DECLARATION",
            "Py:CLASS_DECLARATION", "Py:FUNCTION_DECLARATION",
        )
    }

    /**
     * Replaces the editor's buttons with one above each code block of the file. Runs on the EDT.
     */
    fun generateAllCodeBlockCallButton(psiFile: PsiFile, editor: Editor) {
        // Old inlays are disposed first, so any early return below leaves the editor with no
        // buttons rather than stale ones.
        cleanAllCodeBlockCallButton(editor)
        if (editor.isDisposed) return
        // The editor's own file is preferred; with neither file, no buttons are added and nothing
        // is stored.
        val virtualFile = editor.virtualFile ?: psiFile.virtualFile ?: return
        val document = editor.document
        val text = document.text
        val blocks = PsiTreeUtil.collectElements(psiFile) { CODE_BLOCK_TYPES.contains(it.elementType.toString()) }
        val inlays = ArrayList<Inlay<CockpitInlineQuickCommandRender>>()
        var searchFrom = 0
        for (block in blocks) {
            // Trailing whitespace, including newlines, is trimmed, so the end offset found below
            // falls on the block's last line.
            val blockText = block.text?.trimEnd() ?: continue
            if (blockText.isBlank()) continue
            // Blocks come in document order, and a nested block starts after its parent's start.
            val start = text.indexOf(blockText, searchFrom).takeIf { it >= 0 } ?: continue
            // The search moves one past this block's start, not past its end, so a block nested
            // inside it can still be found; e.g. a class found at 10 and then its method at 40:
            // the method search starts at 11.
            searchFrom = start + 1
            val startLine = document.getLineNumber(start)
            val endLine = document.getLineNumber(start + blockText.length)
            // The range handed to the renderer is widened to whole lines, from the start of the
            // first line to the end of the last.
            val startOffset = document.getLineStartOffset(startLine)
            val endOffset = document.getLineEndOffset(endLine)
            val leftMarginX = editor.offsetToXY(start).x
            val renderer = CockpitInlineQuickCommandRender(
                virtualFile.path,
                text,
                Range(startOffset, endOffset),
                project,
                editor,
                leftMarginX,
                startLine,
                endLine,
                text.substring(startOffset, endOffset),
                virtualFile.path,
                virtualFile
            )
            // The button is anchored at the line start and shown above it with priority 0; when
            // addBlockElement returns null, no button is kept for that block.
            editor.inlayModel.addBlockElement(startOffset, false, true, 0, renderer)?.let { inlays.add(it) }
        }
        // Stored even when empty, which replaces the entry that the clean step removed.
        buttons[editor] = inlays
    }

    fun cleanAllCodeBlockCallButton(editor: Editor) {
        // Inlays the editor has already invalidated are skipped; the map entry is removed either
        // way.
        buttons.remove(editor)?.forEach { if (it.isValid) Disposer.dispose(it) }
    }

    /**
     * Mouse hover and click on the buttons, and new buttons after text changes.
     */
    fun registerListeners(editor: Editor) {
        // computeIfAbsent makes a second call for the same editor do nothing, so listeners are not
        // attached twice.
        listeners.computeIfAbsent(editor) {
            val mouse = object : EditorMouseListener {
                override fun mouseClicked(event: EditorMouseEvent) {
                    val inlay = buttonAt(event) ?: return
                    val bounds = inlay.bounds ?: return
                    // A click counts only on the icon area, as the renderer judges it; other
                    // clicks reach the editor unconsumed.
                    if (!inlay.renderer.isIconSelected(event.mouseEvent.point)) return
                    event.consume()
                    inlay.renderer.onIconClicked(bounds)
                    inlay.repaint()
                }

                override fun mouseExited(event: EditorMouseEvent) {
                    // Only buttons whose unhovered call reports a change are repainted.
                    buttons[editor]?.forEach { if (it.renderer.unhovered()) it.repaint() }
                }
            }
            val motion = object : EditorMouseMotionListener {
                override fun mouseMoved(e: EditorMouseEvent) {
                    // At most one button is hovered: the one under the pointer, and only while the
                    // pointer is over its icon.
                    val hovered = buttonAt(e)?.takeIf { it.renderer.isIconSelected(e.mouseEvent.point) }
                    // Every other button is unhovered on each move, so moving straight from one
                    // button to another switches the highlight.
                    buttons[editor]?.forEach { inlay ->
                        val changed = if (inlay === hovered) inlay.renderer.hovered() else inlay.renderer.unhovered()
                        if (changed) inlay.repaint()
                    }
                }
            }
            // A separate disposable owns the document listener, because a document can be shared
            // by several editors; disposing it detaches only this listener.
            val documentListener = Disposer.newDisposable()
            editor.document.addDocumentListener(object : DocumentListener {
                // Each change only queues a refresh; the queued task commits the document before
                // it reads the PSI.
                override fun documentChanged(event: DocumentEvent) = queueRefresh(editor)
            }, documentListener)
            editor.addEditorMouseListener(mouse)
            editor.addEditorMouseMotionListener(motion)
            Listeners(mouse, motion, documentListener)
        }
    }

    fun unregisterListeners(editor: Editor) {
        listeners.remove(editor)?.let {
            editor.removeEditorMouseListener(it.mouse)
            editor.removeEditorMouseMotionListener(it.motion)
            Disposer.dispose(it.document)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun buttonAt(event: EditorMouseEvent): Inlay<CockpitInlineQuickCommandRender>? {
        // When the event carries no inlay, the one at the pointer position is looked up instead.
        val inlay = event.inlay ?: event.editor.inlayModel.getElementAt(event.mouseEvent.point) ?: return null
        // The unchecked cast is guarded by the renderer type check.
        return if (inlay.renderer is CockpitInlineQuickCommandRender) inlay as Inlay<CockpitInlineQuickCommandRender> else null
    }

    /**
     * One refresh for a burst of changes, once they are done.
     */
    private fun queueRefresh(editor: Editor) {
        // Further changes while a refresh is pending stop here; e.g. three keystrokes before the
        // task runs give one rebuild.
        if (!refreshQueued.add(editor)) return
        ApplicationManager.getApplication().invokeLater {
            // The flag is cleared before the rebuild, so a change made after this point queues a
            // new refresh.
            refreshQueued.remove(editor)
            // Skips editors that were closed or unregistered between queueing and running.
            if (editor.isDisposed || !listeners.containsKey(editor)) return@invokeLater
            val file = editor.virtualFile ?: return@invokeLater
            // The commit makes the PSI match the document, because generation looks up each
            // block's text in document.text.
            PsiDocumentManager.getInstance(project).commitDocument(editor.document)
            PsiManager.getInstance(project).findFile(file)?.let { generateAllCodeBlockCallButton(it, editor) }
        }
    }
}
