/*
 * Builds inline-edit stream handlers from an editor's current selection and shows an edited text
 * as a diff against a file on disk. generateDiffStreamHandler captures, at call time, the
 * selection widened to whole lines, the full original text and a random task id. Its two lens
 * callbacks share that id and reach LensesService through updateLensesWithLense and buildRange.
 * generateTestDiffFile takes a scratch editor's text and then, on the UI thread, opens the real
 * file and builds a diff virtual file whose accept and reject callbacks record tracking events. It
 * then shows the diff and closes the scratch editor's file.
 */
package cn.lordario.kilo.jetbrains.edit.action

import cn.lordario.kilo.jetbrains.common.Range
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffViewProvider
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffVirtualFileSystem
import cn.lordario.kilo.jetbrains.composer.service.diff.EditType
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.edit.EditStreamHandler
import cn.lordario.kilo.jetbrains.edit.LensesService
import cn.lordario.kilo.jetbrains.edit.common.ProtocolCodeLens
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.utils.DiffService

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.findDocument

import java.util.UUID

/**
 * When newEditor is given it receives the lenses and becomes currentEditor, while sourceEditor
 * stays the editor whose selection and text were captured; all values are read once, so later
 * selection changes do not affect the handler.
 */
fun generateDiffStreamHandler(
    editor: Editor,
    project: Project,
    newEditor: Editor? = null,
    targetStartLine: Int,
): EditStreamHandler {
    val lensesService = LensesService.getInstance(project)
    val targetEditor = newEditor ?: editor

    // One id per handler, so the start lens and the end lens refer to the same edit task.
    val taskId = UUID.randomUUID().toString()
    val path = editor.virtualFile.path
    val startOffset = editor.selectionModel.selectionStart
    val endOffset = editor.selectionModel.selectionEnd
    // Selection offsets become logical lines so the range can be widened to whole lines below.
    val startLine = editor.offsetToLogicalPosition(startOffset).line
    val endLine = editor.offsetToLogicalPosition(endOffset).line
    val expandedStartOffset = editor.document.getLineStartOffset(startLine)
    val expandedEndOffset = editor.document.getLineEndOffset(endLine)
    // Whole-document snapshot taken before any streamed change, kept as the baseline text.
    val originFileText = editor.document.text
    return EditStreamHandler(
        clear = { lensesService.clearLenses(targetEditor) },
        showTipsLense = {
            updateLensesWithLense(
                targetEditor,
                taskId,
                lensesService,
                expandedStartOffset,
                expandedEndOffset,
                targetStartLine,
                lensesService::generateInlineEditStartLense
            )
        },
        project = project,
        currentEditor = targetEditor,
        startLine = startLine,
        endLine = endLine,
        callBack = {},
        showCodeLense = {
            updateLensesWithLense(
                targetEditor,
                taskId,
                lensesService,
                expandedStartOffset,
                expandedEndOffset,
                targetStartLine,
                lensesService::generateInlineEditEndLense
            )
        },
        currentFilePath = path,
        originFileText = originFileText,
        expandedStartOffset = expandedStartOffset,
        expandedEndOffset = expandedEndOffset,
        sourceEditor = editor,
        targetStartLine = targetStartLine
    )
}

fun generateTestDiffFile(
    newEditor: Editor,
    project: Project,
    oldFilePath: String
) {
    // Read now, before invokeLater, so the diff uses the scratch text as it is at call time.
    val editedTest = newEditor.document.text
    ApplicationManager.getApplication().invokeLater {
        // If no file exists at oldFilePath after refresh, the task ends here and the scratch
        // editor is left open.
        val currentFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(oldFilePath) ?: return@invokeLater
        val openFileDescriptor = OpenFileDescriptor(project, currentFile)
        // Opens the original file with focus; a null editor is turned into an exception inside the
        // UI-thread task.
        val editor = FileEditorManager.getInstance(project)
            .openTextEditor(openFileDescriptor, true)
            ?: throw IllegalStateException("Failed to create or find file at $oldFilePath")
        val editorPath = editor.virtualFile.path
        DiffVirtualFileSystem.get(editorPath)
        val title = currentFile.name
        // Left side of the diff is the file's current document text, or empty if no document is
        // found.
        val originText = currentFile.findDocument()?.text ?: ""
        val diffVirtualFile = DiffVirtualFileSystem.getOrCreate(
            path = currentFile.path,
            originText = originText,
            editedText = editedTest,
            displayName = title,
            fileType = currentFile.fileType,
            editType = EditType.MODIFY,
            vFile = currentFile,
        )

        diffVirtualFile.acceptCallback = {
            val generateStrLineNumber = editedTest.trim().toString().lines().size
            CoderiderTrackClient.recordAICodeSuggestionAdoptEvent(
                CoderiderTrackClient.SceneType.INLINE,
                1,
                adoptedLineCount = generateStrLineNumber,
                model = ModelsConfiguration.getInstance().getDefaultLoomModel().key
            )
            DiffService.submitDiff(originText, editedTest) { diffResult ->
                // 同步diff数据
                CoderiderTrackClient.recordAICodeAdoptDiffEvent(
                    CoderiderTrackClient.SceneType.INLINE,
                    diffResult.first, diffResult.second,
                    model = ModelsConfiguration.getInstance().getDefaultLoomModel().key
                )
            }
            CoderiderTrackClient.recordAICodeGenerationEvent(CoderiderTrackClient.SceneType.INLINE, editedTest.length.toLong(), ModelsConfiguration.getInstance().getDefaultLoomModel().key)
        }

        // Reject records only one event, while accept also submits a diff of origin against edited
        // text for line statistics.
        diffVirtualFile.rejectCallback = {
            CoderiderTrackClient.recordAIGenerateRejectEvent(CoderiderTrackClient.SceneType.INLINE, ModelsConfiguration.getInstance().getDefaultLoomModel().key)
        }

        // 打开diff窗口
        val diffViewProvider = project.service<DiffViewProvider>()
        diffViewProvider.showDiffEditor(diffVirtualFile)

        // The scratch editor's file is closed only after the diff editor is shown.
        FileEditorManager.getInstance(project).closeFile(newEditor.virtualFile)
    }
}

/**
 * For a target start line of 0 the range is collapsed to 0..0; for any other line the widened
 * selection offsets are kept as they are.
 */
private fun buildRange(
    expandedStartOffset: Int,
    expandedEndOffset: Int,
    targetStartLine: Int
): Range {
    val range = Range(expandedStartOffset, expandedEndOffset)
    if (targetStartLine == 0) {
        range.start = 0
        range.end = 0
    }
    return range
}

/**
 * Shared by both lens callbacks, which differ only in the generate function they pass.
 */
private fun updateLensesWithLense(
    targetEditor: Editor,
    taskId: String,
    lensesService: LensesService,
    expandedStartOffset: Int,
    expandedEndOffset: Int,
    targetStartLine: Int,
    generate: (Range, String) -> List<ProtocolCodeLens>?
) {
    // A document with no backing file gets no lens update.
    FileDocumentManager.getInstance().getFile(targetEditor.document)?.let { file->
        val range = buildRange(expandedStartOffset, expandedEndOffset, targetStartLine)
        val lens = generate(range, taskId)
        lensesService.updateLenses(targetEditor, file.url, file, lens)
    }
}
