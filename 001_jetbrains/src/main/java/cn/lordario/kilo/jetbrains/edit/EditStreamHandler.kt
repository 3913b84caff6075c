package cn.lordario.kilo.jetbrains.edit

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.edit.common.INLINE_EDIT_ACCEPT
import cn.lordario.kilo.jetbrains.edit.common.INLINE_EDIT_REJECT
import cn.lordario.kilo.jetbrains.edit.common.INLINE_EDIT_STOP
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.services.GenerationCallbacks
import cn.lordario.kilo.jetbrains.utils.ChatParameters
import cn.lordario.kilo.jetbrains.utils.DiffService
import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.HighlighterLayer
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.Graphics
import java.awt.Rectangle
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Streams a model's answer into an editor as a diff against lines startLine..endLine: the lines
 * the answer keeps or adds replace the original ones as they arrive (added lines highlighted,
 * dropped lines shown above their place), between a start lens (while streaming) and an end lens
 * (accept, reject). Accepting keeps the new lines; rejecting, stopping or a failure restores the
 * original ones.
 *
 * The lambdas come from the caller: clear removes the lenses, showTipsLense shows the start lens,
 * showCodeLense the end lens (or, for a generated test file, shows the result as a diff), callBack
 * runs once the edit is over. sourceEditor holds the code the edit is about; currentEditor gets the
 * answer (the same editor, or a test file's). originFileText is the source document before the
 * edit, expandedStartOffset..expandedEndOffset the edited lines in it. oldFilePath is the existing
 * test file a temporary copy in currentEditor stands for.
 */
class EditStreamHandler(
    private val clear: () -> Unit,
    private val showTipsLense: () -> Unit,
    private val project: Project,
    private val currentEditor: Editor,
    private val startLine: Int,
    private val endLine: Int,
    private val callBack: () -> Unit,
    private val showCodeLense: () -> Unit,
    private val currentFilePath: String,
    private val originFileText: String,
    private val expandedStartOffset: Int,
    private val expandedEndOffset: Int,
    private val sourceEditor: Editor,
    private val targetStartLine: Int? = null,
    private val oldFilePath: String? = null,
) {
    /**
     * The inline quick commands' names for the same parameters.
     */
    constructor(
        onFinish: () -> Unit,
        onStart: () -> Unit,
        project: Project,
        editor: Editor,
        startLine: Int,
        endLine: Int,
        onStop: () -> Unit,
        onComplete: () -> Unit,
        relativePath: String,
        originFile: String,
        startOffset: Int,
        endOffset: Int,
        sourceEditor: Editor,
        startLineOfNewlyAddLineText: Int?,
    ) : this(
        onFinish, onStart, project, editor, startLine, endLine, onStop, onComplete, relativePath,
        originFile, startOffset, endOffset, sourceEditor, startLineOfNewlyAddLineText, null
    )

    private enum class State { NEW, STREAMING, STREAMED, DONE }

    private val logger = Logger.getInstance(EditStreamHandler::class.java)

    @Volatile
    private var state = State.NEW
    private val doneListeners = CopyOnWriteArrayList<() -> Unit>()
    private var canceller: (() -> Unit)? = null
    private val model = ModelsConfiguration.getInstance().getDefaultLoomModel()

    // Set on the EDT when streaming starts.
    private var regionStart = 0
    private var regionLength = 0
    private var originalText = ""
    private var oldLines: List<String> = emptyList()
    private var lastText = ""
    private val decorations = ArrayList<Inlay<*>>()
    private val highlighters = ArrayList<RangeHighlighter>()
    private val lensCommands: (String) -> Unit = { onLensCommand(it) }

    /**
     * True from the start of the stream until the edit is accepted, rejected, stopped or failed.
     */
    val isActive: Boolean
        get() = state == State.STREAMING || state == State.STREAMED

    fun whenDone(listener: () -> Unit) {
        if (state == State.DONE) listener() else doneListeners.add(listener)
    }

    /**
     * replaceSelection: the answer replaces the edited lines; otherwise it replaces the whole
     * document of currentEditor (a test file). withContext: the rest of the source file goes with
     * the request.
     */
    fun streamDiffLinesToEditor(prompt: String, replaceSelection: Boolean = true, withContext: Boolean = true) {
        stream(prompt, replaceSelection, withContext, null, null)
    }

    /**
     * As streamDiffLinesToEditor; manulMemory holds the project rules to follow, and onFileRefs
     * gets the files sent as context (their paths relative to the project).
     */
    fun streamDiffLinesToEditorWithFileRef(
        prompt: String,
        replaceSelection: Boolean,
        withContext: Boolean = true,
        manulMemory: String? = null,
        onFileRefs: (List<Any>) -> Unit,
    ) {
        stream(prompt, replaceSelection, withContext, manulMemory, onFileRefs)
    }

    private fun stream(
        prompt: String,
        replaceSelection: Boolean,
        withContext: Boolean,
        manulMemory: String?,
        onFileRefs: ((List<Any>) -> Unit)?,
    ) {
        if (state != State.NEW) return
        state = State.STREAMING
        if (!currentEditor.document.isWritable) {
            // A read-only file is refused before anything is asked.
            onEdt {
                HintManager.getInstance().showInformationHint(currentEditor, getMessage("inline.edit.readonly"))
                finish()
            }
            return
        }
        val code = sourceCode()
        val refs = ArrayList<Any>()
        val messages = buildMessages(prompt, code, withContext, manulMemory, refs)
        onEdt {
            val document = currentEditor.document
            if (replaceSelection) {
                val last = (document.lineCount - 1).coerceAtLeast(0)
                regionStart = document.getLineStartOffset(startLine.coerceIn(0, last))
                regionLength = document.getLineEndOffset(endLine.coerceIn(0, last)) - regionStart
            } else {
                regionStart = 0
                regionLength = document.textLength
            }
            originalText = document.text.substring(regionStart, regionStart + regionLength)
            oldLines = if (originalText.isEmpty()) emptyList() else originalText.split("\n")
            LensesService.getInstance(project).bindCommands(currentEditor, lensCommands)
            showTipsLense()
        }
        onFileRefs?.invoke(refs)
        val params = ChatParameters(
            messages = messages,
            temperature = model.getParams()?.temperature,
            loomModel = model.id,
        )
        canceller = ChatHandler.getLLMClient(model.key).chat(params, object : GenerationCallbacks {
            override fun onChange(text: String, reasonText: String?) {
                lastText = text
                onEdt { if (state == State.STREAMING) render(text, false) }
            }

            override fun onComplete(text: String?, reasonText: String?) {
                val answer = if (text.isNullOrBlank()) lastText else text
                onEdt { complete(answer) }
            }

            override fun onError(text: String?, error: Throwable) {
                if (error.message?.contains("CANCEL") != true) logger.warn("Inline edit failed", error)
                onEdt { fail(if (error.message?.contains("CANCEL") == true) null else error.message) }
            }

            override fun onSensitive() {
                onEdt { fail(getMessage("sensitive_response")) }
            }
        })
    }

    /**
     * The edited lines of the source editor.
     */
    private fun sourceCode(): String {
        val document = sourceEditor.document
        if (document.lineCount == 0) return ""
        val last = document.lineCount - 1
        val start = document.getLineStartOffset(startLine.coerceIn(0, last))
        val end = document.getLineEndOffset(endLine.coerceIn(0, last))
        return document.text.substring(start, end)
    }

    private fun buildMessages(
        prompt: String,
        code: String,
        withContext: Boolean,
        manulMemory: String?,
        refs: MutableList<Any>,
    ): List<Message> {
        val system = StringBuilder(SYSTEM_PROMPT)
        if (withContext) {
            val sourceFile = sourceEditor.virtualFile?.path ?: currentFilePath
            system.append("\n\nThe code is lines ${startLine + 1}-${endLine + 1} of the file $sourceFile:\n```\n")
                .append(originFileText).append("\n```")
            refs.add(relativePath(sourceFile))
            oldFilePath?.takeIf { File(it).isFile }?.let { path ->
                system.append("\n\nThe existing file $path, to extend:\n```\n").append(File(path).readText()).append("\n```")
                refs.add(relativePath(path))
            }
        }
        if (!manulMemory.isNullOrBlank()) system.append("\n\nProject rules to follow:\n").append(manulMemory)
        // The instruction comes last, so the code it is about is always in the request.
        val user = if (code.isBlank() || prompt.contains(code.trim())) prompt else "```\n$code\n```\n\n$prompt"
        return listOf(Message(Role.system, system.toString()), Message(Role.user, user))
    }

    private fun relativePath(path: String): String {
        val base = project.basePath ?: return path
        return if (path.startsWith("$base/")) path.removePrefix("$base/") else path
    }

    /**
     * Shows the diff of the answer so far (all of it when finished) in the editor.
     */
    private fun render(answer: String, finished: Boolean) {
        if (currentEditor.isDisposed) return
        val diff = streamDiff(oldLines, answerLines(answer, finished), finished)
        replaceRegion(editorText(diff))
        decorate(diff)
    }

    private fun replaceRegion(text: String) {
        val document = currentEditor.document
        val end = (regionStart + regionLength).coerceAtMost(document.textLength)
        val old = document.text.substring(regionStart.coerceAtMost(end), end)
        // Only the changed middle is replaced, so lenses and the caret around it stay in place.
        var prefix = 0
        val common = minOf(old.length, text.length)
        while (prefix < common && old[prefix] == text[prefix]) prefix++
        var suffix = 0
        while (suffix < common - prefix && old[old.length - 1 - suffix] == text[text.length - 1 - suffix]) suffix++
        if (prefix + suffix < old.length || prefix + suffix < text.length) {
            WriteCommandAction.runWriteCommandAction(project) {
                document.replaceString(regionStart + prefix, regionStart + old.length - suffix, text.substring(prefix, text.length - suffix))
            }
        }
        regionLength = text.length
    }

    /**
     * Highlights the added lines and shows each run of dropped lines above the line after it.
     */
    private fun decorate(diff: List<DiffLine>) {
        removeDecorations()
        val document = currentEditor.document
        val firstLine = document.getLineNumber(regionStart)
        var line = firstLine
        val kept = diff.count { it.type != DiffLineType.OLD }
        val lastKept = firstLine + kept - 1
        val dropped = ArrayList<String>()
        fun flushDropped() {
            if (dropped.isEmpty()) return
            // Above the next kept line; dropped lines at the end go below the last kept one.
            val above = line <= lastKept || kept == 0
            val offset = if (above) document.getLineStartOffset(line.coerceAtMost(document.lineCount - 1).coerceAtLeast(0))
            else document.getLineEndOffset(lastKept)
            currentEditor.inlayModel.addBlockElement(offset, false, above, 0, DroppedLinesRenderer(ArrayList(dropped)))
                ?.let { decorations.add(it) }
            dropped.clear()
        }
        for (item in diff) {
            if (item.type == DiffLineType.OLD) {
                dropped.add(item.text)
                continue
            }
            flushDropped()
            if (item.type == DiffLineType.NEW && line < document.lineCount) {
                highlighters.add(currentEditor.markupModel.addLineHighlighter(line, HighlighterLayer.SELECTION - 1, ADDED))
            }
            line++
        }
        flushDropped()
    }

    private fun removeDecorations() {
        decorations.forEach { if (it.isValid) Disposer.dispose(it) }
        decorations.clear()
        highlighters.forEach { currentEditor.markupModel.removeHighlighter(it) }
        highlighters.clear()
    }

    private fun complete(answer: String) {
        if (state != State.STREAMING) return
        render(answer, true)
        state = State.STREAMED
        CoderiderTrackClient.recordAICodeSuggestionDisplayEvent(
            CoderiderTrackClient.SceneType.INLINE, answerLines(answer, true).size, model.key
        )
        showCodeLense()
    }

    private fun fail(message: String?) {
        if (!isActive) return
        restore()
        if (message != null && !currentEditor.isDisposed) HintManager.getInstance().showInformationHint(currentEditor, message)
        finish()
    }

    private fun onLensCommand(command: String) {
        when (command) {
            INLINE_EDIT_ACCEPT -> accept()
            INLINE_EDIT_REJECT -> reject()
            INLINE_EDIT_STOP -> stop()
        }
    }

    /**
     * Keeps the lines in the editor. While still streaming, the request is cancelled and the
     * lines streamed so far are kept.
     */
    fun accept() {
        onEdt {
            if (!isActive) return@onEdt
            if (state == State.STREAMING) {
                state = State.STREAMED
                canceller?.invoke()
            }
            val newText = if (currentEditor.isDisposed) "" else currentEditor.document.text.let {
                it.substring(regionStart.coerceAtMost(it.length), (regionStart + regionLength).coerceAtMost(it.length))
            }
            val lines = newText.trim().lines().size
            CoderiderTrackClient.recordAICodeSuggestionAdoptEvent(CoderiderTrackClient.SceneType.INLINE, 1, lines, model.key)
            DiffService.submitDiff(originalText, newText) { (added, deleted) ->
                CoderiderTrackClient.recordAICodeAdoptDiffEvent(CoderiderTrackClient.SceneType.INLINE, added, deleted, model.key)
            }
            CoderiderTrackClient.recordAICodeGenerationEvent(CoderiderTrackClient.SceneType.INLINE, newText.length.toLong(), model.key)
            finish()
        }
    }

    /**
     * Restores the original lines.
     */
    fun reject() {
        onEdt {
            if (!isActive) return@onEdt
            restore()
            CoderiderTrackClient.recordAIGenerateRejectEvent(CoderiderTrackClient.SceneType.INLINE, model.key)
            finish()
        }
    }

    /**
     * Cancels the request and restores the original lines.
     */
    fun stop() {
        onEdt {
            if (!isActive) return@onEdt
            restore()
            finish()
        }
    }

    private fun restore() {
        canceller?.invoke()
        if (!currentEditor.isDisposed) replaceRegion(originalText)
    }

    private fun finish() {
        state = State.DONE
        if (!currentEditor.isDisposed) removeDecorations()
        LensesService.getInstance(project).unbindCommands(currentEditor, lensCommands)
        clear()
        callBack()
        doneListeners.forEach { it() }
        doneListeners.clear()
    }

    private fun onEdt(block: () -> Unit) {
        val application = ApplicationManager.getApplication()
        if (application.isDispatchThread) block() else application.invokeLater(block)
    }

    companion object {
        private val ADDED = TextAttributes().apply { backgroundColor = JBColor(Color(0xE3F5E1), Color(0x294436)) }

        private const val SYSTEM_PROMPT =
            "You change code in an editor. Reply with the complete new code for the lines you are given " +
                "(or the complete file, when asked for one) in one code block, without explanations."
    }
}

/**
 * Shows lines an inline edit dropped, struck out, where they were.
 */
class DroppedLinesRenderer(val lines: List<String>) : EditorCustomElementRenderer {
    override fun calcWidthInPixels(inlay: Inlay<*>): Int = (lines.maxOfOrNull { it.length } ?: 0) * 7 + 8

    override fun calcHeightInPixels(inlay: Inlay<*>): Int = inlay.editor.lineHeight * lines.size

    override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
        val lineHeight = inlay.editor.lineHeight
        g.color = JBColor(Color(0xFBE3E4), Color(0x4B2A2D))
        g.fillRect(targetRegion.x, targetRegion.y, targetRegion.width, targetRegion.height)
        g.color = JBColor(Color(0x8A8A8A), Color(0x9A9A9A))
        lines.forEachIndexed { i, text ->
            val baseline = targetRegion.y + (i + 1) * lineHeight - 4
            g.drawString(text, targetRegion.x + 4, baseline)
            g.drawLine(targetRegion.x + 4, baseline - lineHeight / 3, targetRegion.x + 4 + text.length * 7, baseline - lineHeight / 3)
        }
    }

    override fun toString(): String = "dropped " + lines.joinToString(" | ")
}
