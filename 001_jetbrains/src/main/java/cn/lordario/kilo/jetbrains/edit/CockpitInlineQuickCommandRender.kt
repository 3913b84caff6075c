/*
 * Draws a clickable icon as a custom editor inlay beside a block of lines and, on click, opens a
 * popup of quick commands for those lines. The icon is grey at rest and blue while hovered, and
 * the painted width depends on the current icon. A click selects the lines, refuses to continue
 * while the project's inline edit service is busy for this editor, and offers no options for
 * read-only files. The comment, docstring and optimisation commands fill a prompt template,
 * register a stream handler and stream diff lines into the editor. Explain and add-to-context open
 * the tool window and forward the path, text and one-based lines as a command.
 */
package cn.lordario.kilo.jetbrains.edit

import cn.lordario.kilo.jetbrains.common.Range
import cn.lordario.kilo.jetbrains.common.getInlinePrompt
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.common.getPrompt
import cn.lordario.kilo.jetbrains.edit.action.fileIsReadOnly
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.services.TrackService
import cn.lordario.kilo.jetbrains.utils.getThemeIsDark
import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.ui.awt.RelativePoint
import com.sina.weibo.agent.actions.executeCommand
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.awt.Component
import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import java.util.UUID
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JList
import kotlin.math.min

/**
 * The constructor values are mutable and read at click time. startLine and endLine are zero-based
 * document lines: the click handler clamps them to the document, and the chat commands receive
 * them plus one.
 */
class CockpitInlineQuickCommandRender(
    var path: String,
    var originFile: String,
    var range: Range,
    var project: Project,
    var editor: Editor,
    var leftMarginX: Int,
    var startLine: Int,
    var endLine: Int,
    var selectedText: String,
    var filePath: String,
    var virtualFile: VirtualFile
) : EditorCustomElementRenderer {

    /**
     * Blocks passed to launchInIOScope run on the IO dispatcher in this renderer's own scope, not
     * on the UI thread.
     */
    private val ioCoroutineScope = CoroutineScope(Dispatchers.IO)

    // 生成 taskId
    private val taskId: String = UUID.randomUUID().toString()

    /**
     * Returns as soon as the coroutine is launched and does not wait for the block to finish.
     */
    fun launchInIOScope(block: suspend CoroutineScope.() -> Unit) {
        ioCoroutineScope.launch {
            block()
        }
    }

    /**
     * Both icons load from the plugin's resources relative to this class. Grey is the idle state
     * and blue is the hovered state.
     */
    private val grayIcon: Icon = IconLoader.getIcon("/kilo/CodeRider-Kilo-128-grey.svg", javaClass)
    private val blueIcon: Icon = IconLoader.getIcon("/kilo/CodeRider-Kilo-128-blue.svg", javaClass)

    /**
     * This is the shared state read by paint and calcWidthInPixels, and hovered and unhovered swap
     * it.
     */
    private var icon = grayIcon

    /**
     * If the virtual file has no PSI, language falls back to the string "txt". Otherwise it is the
     * PSI Language object, which the prompt templates receive through its string form.
     */
    val psiFile: PsiFile? = PsiManager.getInstance(project).findFile(virtualFile)
    val language = psiFile?.language ?: "txt"

    /**
     * The reserved width is the icon width plus the left margin, so a 16-pixel icon with a margin
     * of 8 takes 24 pixels.
     */
    override fun calcWidthInPixels(inlay: Inlay<*>): Int {
        return icon.iconWidth + leftMarginX
    }

    /**
     * Returns true only when the icon actually changed, so callers can limit repainting to real
     * state changes.
     */
    fun hovered(): Boolean {
        if (icon != blueIcon) {
            icon = blueIcon
            return true
        }
        return false
    }

    /**
     * This mirrors hovered: it returns false if the icon is already grey.
     */
    fun unhovered(): Boolean {
        if (icon != grayIcon) {
            icon = grayIcon
            return true
        }
        return false
    }

    /**
     * The icon is shifted right by the margin and centred vertically. For example, a region at
     * y=100 with height 20 and an icon 16 high draws at y=102.
     */
    override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
        val iconX = targetRegion.x + leftMarginX
        val iconY = targetRegion.y + (targetRegion.height - icon.iconHeight) / 2
        icon.paintIcon(null, g, iconX, iconY)
    }

    /**
     * Resetting to the grey icon first keeps the hover colour from staying on while the popup is
     * open.
     */
    fun onIconClicked(bounds: Rectangle) {
        unhovered()

        // 获取项目实例
        val project = editor.project ?: return
        // 安全地计算相对路径
        val relativePath = project.basePath?.let { basePath ->
            virtualFile.path.removePrefix("$basePath/") ?: "Unknown Relative Path"
        } ?: "Unknown Relative Path"

        val editor = this.editor

        // The busy check is per editor, so another editor in the same project can still start an
        // edit.
        val inlineEditService = project.service<EditInlineStreamService>()

        // 如果编辑器正在处理请求，则不做任何操作
        if (inlineEditService.isOnBusy(editor)) {
            HintManager.getInstance().showInformationHint(
                editor, getMessage("inline.edit.busy")
            )
            return
        }

        // 将行号转换为 offset
        val document = editor.document
        val startOffset = document.getLineStartOffset(min(startLine, document.lineCount - 1).coerceAtLeast(0))
        val endOffset = document.getLineEndOffset(min(endLine, document.lineCount - 1).coerceAtLeast(0))


        // 设置选区
        editor.selectionModel.setSelection(startOffset, endOffset)

        // For a read-only file the list is empty, but the popup is still built and shown, with no
        // items.
        val options = if (fileIsReadOnly(virtualFile, editor)) emptyList() else listOf(
            getMessage("quick.command.comments"),
            getMessage("quick.command.docstrings"),
            getMessage("quick.command.opt"),
            getMessage("quick.command.explain"),
            getMessage("quick.command.addToContext"))
        // 创建选项列表
        val list = JList(options.toTypedArray()).apply {
            // Each icon is chosen by comparing the cell text with the localized labels, so the
            // icon mapping must use the same message keys as the options list.
            cellRenderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(
                    list: JList<*>,
                    value: Any?, // 不要将 value 设为 String
                    index: Int,
                    isSelected: Boolean,
                    cellHasFocus: Boolean
                ): Component {
                    val component = super.getListCellRendererComponent(
                        list,
                        value,
                        index,
                        isSelected,
                        cellHasFocus
                    )

                    // 根据选项内容设置对应的图标
                    val icon = when {

                        // The theme folder name comes from getThemeIsDark, and each icon is looked
                        // up again every time a cell is rendered.
                        value == getMessage("quick.command.comments") -> IconLoader.getIcon("/icons/${getThemeIsDark()}/inlayRenameInComments.svg", javaClass)
                        value == getMessage("quick.command.docstrings") -> IconLoader.getIcon("/icons/${getThemeIsDark()}/docstring.svg", javaClass)
                        value == getMessage("quick.command.opt") -> IconLoader.getIcon("/icons/${getThemeIsDark()}/eye.svg", javaClass)
                        value == getMessage("quick.command.explain") -> IconLoader.getIcon("/icons/${getThemeIsDark()}/book.svg", javaClass)
                        value == getMessage("quick.command.addToContext") -> IconLoader.getIcon("/icons/${getThemeIsDark()}/add.svg", javaClass)
                        else -> IconLoader.getIcon("/icons/actions/default.svg", javaClass) // 默认图标
                    }

                    // 将图标设置到 JLabel
                    component as JLabel
                    component.icon = icon
                    // A JLabel cast is needed to set the icon and gap; DefaultListCellRenderer
                    // returns itself, which is a JLabel.
                    component.iconTextGap = 5 // 设置文字和图标的间距

                    // 设置内边距，使文字向右侧偏移以留出空间显示图标
                    component.border = BorderFactory.createEmptyBorder(0, 5, 0, 0)

                    return component
                }
            }
        }

        // 使用 PopupChooserBuilder 来创建弹出菜单
        val popup = PopupChooserBuilder(list)
            .setItemChosenCallback { selectedItem ->

                // 根据选择的选项执行不同的操作
                when (selectedItem) {
                    // Choices are matched by their localized text, so this when must stay in step
                    // with the option labels built above.
                    getMessage("quick.command.comments") -> {
                        handleGenerateComments()
                    }

                    getMessage("quick.command.docstrings") -> {

                        handleGenerateDocstrings()
                    }

                    getMessage("quick.command.opt") -> {

                        handleCodeOpt()
                    }

                    getMessage("quick.command.explain") -> {
                        handleExplainCode()
                    }

                    getMessage("quick.command.addToContext") -> {
                        handleAddToContext()
                    }

                    else -> println("未知选项: $selectedItem")
                }
            }
            .setTitle("CodeRider-Kilo")
            .createPopup()

        // 获取图标点击的坐标
        val iconLocation = bounds.location

        // 显示弹出菜单
        popup.show(RelativePoint(editor.contentComponent, iconLocation))
    }

    /**
     * Any x at or beyond the left margin counts as a hit, and there is no upper bound on x or any
     * y check.
     */
    fun isIconSelected(p: Point): Boolean {
        return p.x >= leftMarginX
    }

    /**
     * The handler is registered with the service for this editor before streaming starts, so later
     * clicks see the editor as busy.
     */
    private fun handleGenerateComments() {

        TrackService.commandUsage(commandType = CoderiderTrackClient.CommandType.document_code)
        val diffStreamHandler = generateDiffStreamHandler()
        project.service<EditInlineStreamService>().register(diffStreamHandler, editor)
        val prompt = "prompt.document.code"
        val lang = getInlinePrompt(prompt)
        // The template receives the language and then the selected text, in that order.
        val userMessage = java.lang.String.format(lang, language, selectedText)
        diffStreamHandler.streamDiffLinesToEditor(userMessage, true, false)
    }

    private fun handleExplainCode() {
        TrackService.commandUsage(commandType = CoderiderTrackClient.CommandType.explain_code)

        val toolWindowManager = ToolWindowManager.getInstance(project)
        val toolWindow = toolWindowManager.getToolWindow("CodeRider-Kilo")
        // 打开 ToolWindow
        toolWindow?.show()
        val arguments = arrayOf(
            virtualFile.path,
            selectedText,
            startLine + 1,
            endLine + 1,
        )
        // The explain request goes out as a named command; the tool window is shown first so the
        // answer has a visible target.
        executeCommand("coderider-kilo.explainCode", project, *arguments)
    }

    /**
     * This matches handleExplainCode except for the tracked command type and the command name.
     */
    private fun handleAddToContext() {
        TrackService.commandUsage(commandType = CoderiderTrackClient.CommandType.chat)

        val toolWindowManager = ToolWindowManager.getInstance(project)
        val toolWindow = toolWindowManager.getToolWindow("CodeRider-Kilo")
        // 打开 ToolWindow
        toolWindow?.show()
        val arguments = arrayOf(
            virtualFile.path,
            selectedText,
            startLine + 1,
            endLine + 1,
        )
        executeCommand("coderider-kilo.addToContext", project, *arguments)
    }


    /**
     * This command reads its template through getPrompt, while the comment and optimisation
     * commands use getInlinePrompt.
     */
    private fun handleGenerateDocstrings() {
        TrackService.commandUsage(commandType = CoderiderTrackClient.CommandType.generate_docstrings)

        val diffStreamHandler = generateDiffStreamHandler()
        project.service<EditInlineStreamService>().register(diffStreamHandler, editor)
        val userMessage = java.lang.String.format(
            getPrompt("prompt.generate.docstrings"),
            language,
            selectedText
        )
        diffStreamHandler.streamDiffLinesToEditor(userMessage, true, false)
    }

    /**
     * The smell-code template takes four values: the file path, the language, the selected code
     * and an empty string.
     */
    private fun handleCodeOpt() {
        TrackService.commandUsage(commandType = CoderiderTrackClient.CommandType.smell_code)
        val diffStreamHandler = generateDiffStreamHandler()
        project.service<EditInlineStreamService>().register(diffStreamHandler, editor)
        val lang = getInlinePrompt("prompt.smell.code")
        val userMessage = java.lang.String.format(
            lang,
            filePath,
            language,
            selectedText,
            ""
        )
        // The template takes the path, language, code and project rules (none here); unlike the
        // other inline commands, this one uses the handler's default streaming flags.
        diffStreamHandler.streamDiffLinesToEditor(userMessage)
    }

    /**
     * Without arguments, the handler targets this renderer's editor and line range. Every caller
     * in this class passes no arguments.
     */
    private fun generateDiffStreamHandler(
        newEditor: Editor? = null,
        targetStartLine: Int? = null
    ): EditStreamHandler {
        // onStart and onComplete show lenses tagged with this renderer's taskId, and onFinish
        // clears all lenses on the target editor.
        val lensesService = LensesService.getInstance(project)
        val targetEditor = newEditor ?: editor // 如果未提供 newEditor，使用默认的 editor
        return EditStreamHandler(
            onFinish = {
                // Clear existing lenses
                lensesService.clearLenses(targetEditor)
            },
            onStart = {
                val r = Range(range.start, range.end)
                if (targetStartLine != null && targetStartLine == 0) {
                    r.start = 0
                    r.end = 0
                }
                // Show the inline edit start lens for the range
                val document = FileDocumentManager.getInstance().getFile(targetEditor.document)
                if (document != null) {
                    // The file URL identifies the document for the lens. If the editor's document
                    // has no backing file, no start lens is shown.
                    val urlStr = document.url
                    lensesService.updateLenses(
                        targetEditor, urlStr, document,
                        lensesService.generateInlineEditStartLense(r, taskId)
                    )
                }
            },
            project = project,
            editor = targetEditor,
            startLine = startLine,
            endLine = endLine,
            onStop = {},
            onComplete = {
                val r = Range(range.start, range.end)
                if (targetStartLine != null && targetStartLine == 0) {
                    r.start = 0
                    r.end = 0
                }
                // Show the inline edit end lens for the range
                val document = FileDocumentManager.getInstance().getFile(targetEditor.document)
                if (document != null) {
                    // As in onStart, the lens is skipped when the document has no backing file.
                    val urlStr = document.url
                    lensesService.updateLenses(
                        targetEditor, urlStr, document,
                        lensesService.generateInlineEditEndLense(r, taskId)
                    )
                }
            },
            relativePath = path, originFile, range.start, range.end, this.editor,
            startLineOfNewlyAddLineText = targetStartLine
        )
    }
}
