/*
 * Project-level service behind a streamed, reviewable file edit. update pushes the text received
 * so far into a DiffVirtualFile, obtained from DiffVirtualFileSystem by path, and opens or
 * switches its editor. accept, revert and saveChanges then write either the edited or the original
 * text to disk, chosen by the entry's EditType, and close the diff editor. The shared state is
 * that registry entry, chiefly its editedText and originText, so update must run for a path first;
 * otherwise the other three find no entry and write nothing. saveChanges can also wait, then turn
 * the document's highlighters into a plain-text problem report.
 */
package cn.lordario.kilo.jetbrains.composer.service.diff

import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.utils.saveText
import cn.lordario.kilo.jetbrains.utils.writeText

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

import java.io.File
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay

/**
 * 用于管理文件差异比较和编辑操作
 */
@Service(Service.Level.PROJECT)
class DiffViewProvider(private val project: Project) {

    /**
     * 表示文件更新操作的结果
     * @property newProblemsMessage 编辑后生成的任何新诊断消息
     * @property userEdits 用户对文件所做的编辑详细信息（如果适用）
     * @property autoFormattingEdits 编辑后进行自动格式化的描述（如果适用）
     * @property finalContent 文件更新后的内容
     */
    data class Result(
        val newProblemsMessage: String? = null,
        val userEdits: String? = null,
        val autoFormattingEdits: String? = null,
        val finalContent: String? = null
    )

    /**
     * Used only when opening the diff editor throws.
     */
    private val logger = Logger.getInstance(DiffViewProvider::class.java)

    /**
     * 使用编辑内容更新文件，并与原始内容进行比较
     *
     * @param path 要更新的文件路径
     * @param type 正在执行的编辑类型
     * @param contentSoFar 累计的内容到目前为止
     * @param isFinished 指定内容是否为最终内容
     * @param hideButton 是否隐藏按钮
     * @param finishShowDiff 可选布尔值，如果到了最后就要展示 Diff 视图
     */
    suspend fun update(path: String, type: EditType, contentSoFar: String, isFinished: Boolean, hideButton:Boolean = false,finishShowDiff: Boolean = false) {
        /**
         * Runs off the UI thread; every editor action below is posted back with invokeLater.
         */
        withContext(Dispatchers.Default) {
            // 获取或创建 DiffVirtualFile
            var diffVirtualFile = DiffVirtualFileSystem.get(path)

            // No entry yet gives an empty string, so the first non-empty chunk counts as an edit
            // ("a" != "" gives true).
            val editedText = diffVirtualFile?.editedText ?: ""
            // Must be computed before editedText is overwritten further down, or the comparison
            // would always see equal text.
            val isFileEdited =  editedText != contentSoFar
            val fileName = File(path).name

            // With mustExist true, a missing target is created empty on disk. For a new file the
            // original text read here is therefore empty, and that file already exists when accept
            // or revert runs.
            resolveVirtualFile(path, true)?.let {
                // When the path resolves, the entry comes from getOrCreate with the current disk
                // text, decoded as UTF-8, as the original. If resolution returns null, the entry
                // found by get (or null) is kept.
                diffVirtualFile = DiffVirtualFileSystem.getOrCreate(
                    it.path,
                    String(it.contentsToByteArray(), StandardCharsets.UTF_8),
                    contentSoFar,
                    fileName,
                    it.fileType,
                    type,
                    it,
                    hideButton,
                    isFinished
                )
            }

            // Nothing below happens when no entry could be found or created.
            diffVirtualFile?.let { diff ->
                diff.editedText = contentSoFar
                invokeLater {
                    // The final chunk with finishShowDiff switches to the diff view. Otherwise the
                    // edit view is only refreshed when the text actually changed. Both act only on
                    // editors already open for this file.
                    if (isFinished && finishShowDiff) {
                        showDiff(diff)
                    } else {
                        if (isFileEdited) {
                            showEditFile(diff)
                        }
                    }
                }
                // 打开 Diff 编辑器
                ApplicationManager.getApplication().invokeLater {
                    showDiffEditor(diff)
                }
            }
        }
    }

    /**
     * Writes the edited text, closes the diff editor, reopens the real file and optionally appends
     * diagnostics.
     */
    suspend fun saveChanges(path: String): Result {
        return withContext(Dispatchers.IO) {
            val diffVirtualFile = DiffVirtualFileSystem.get(path)
            val vf = diffVirtualFile?.vf
            val newText = diffVirtualFile?.editedText
            val prevText = diffVirtualFile?.originText
            // 编辑内容为空时使用原始内容
            val toSaveContent = newText?.ifEmpty { prevText }
            if (vf != null && toSaveContent != null) {
                // 保存内容到文件
                WriteCommandAction.runWriteCommandAction(project) {
                    vf.saveText(toSaveContent)
                }
            }

            // disposeDiff suspends until the editors are closed on the UI thread, and only then is
            // the native editor opening queued.
            if (vf != null) {
                // 编辑后关闭编辑窗口
                diffVirtualFile?.let { disposeDiff(it) }

                // 打开原生编辑器
                ApplicationManager.getApplication().invokeLater {
                    FileEditorManager.getInstance(project).openFile(vf, true)
                }
            }

            var newProblemsMessage: String? = null

            // 检查是否有新的诊断问题
            if (ComposerConfiguration.getInstance().state.includeDiagnosticMessages) {
                if (vf != null) {
                    // 诊断信息可能在文件写入后需要时间才能获取到, 等待配置的延迟时间
                    delay(kotlin.math.max(0, ComposerConfiguration.getInstance().state.writeDelayMs))
                    newProblemsMessage = this@DiffViewProvider.processFileDiagnostics(vf)
                }
            }

            // userEdits and autoFormattingEdits are always left null here.
            Result(newProblemsMessage, finalContent = toSaveContent)
        }
    }

    /**
     * Undoes the edit on disk according to its EditType, then closes the diff editor.
     */
    suspend fun revert(path: String) {
        withContext(Dispatchers.IO) {
            val diffVirtualFile = DiffVirtualFileSystem.get(path)
            diffVirtualFile?.let { diff->
                val vf = diff.vf
                val editType = diff.editType
                val prevText = diff.originText
                // Shadows the parameter; the entry's own filePath is used from here on.
                val path = diff.filePath
                when (editType) {
                    EditType.CREATE -> {
                        // 删除新建的文件
                        WriteCommandAction.runWriteCommandAction(project) {
                            // Removes the file that update created empty for a new-file edit.
                            vf?.delete(project)
                        }
                        // 关闭DiffVirtualFile对应的编辑窗口
                        disposeDiff(diff)
                    }
                    EditType.MODIFY -> {
                        WriteCommandAction.runWriteCommandAction(project) {
                            vf?.writeText(prevText)
                        }
                        // 关闭DiffVirtualFile对应的编辑窗口
                        disposeDiff(diff)
                    }
                    // The file may already be gone, so it is recreated with its parent directories
                    // before the original text is restored.
                    EditType.DELETE -> {
                        WriteCommandAction.runWriteCommandAction(project) {
                            if (vf == null) {
                                val newFile = File(path)
                                newFile.parentFile.mkdirs()
                                newFile.createNewFile()
                                // 刷新缓存
                                VfsUtil.markDirtyAndRefresh(false, false, false, newFile)
                                val newVf = LocalFileSystem.getInstance().findFileByIoFile(newFile)
                                if (newVf != null) {
                                    newVf.saveText(prevText)
                                }
                            } else {
                                // 保存到原始路径
                                vf.saveText(prevText)
                            }

                        }
                        // 关闭DiffVirtualFile对应的编辑窗口
                        disposeDiff(diff)
                    }
                }
            }
        }
    }

    /**
     * Commits the edit according to its EditType, mirroring revert but using editedText.
     */
    suspend fun accept(path: String) {
        withContext(Dispatchers.IO) {
            val diffVirtualFile = DiffVirtualFileSystem.get(path)
            diffVirtualFile?.let { diff->
                val vf = diff.vf
                val editType = diff.editType
                val newContent = diff.editedText
                val path = diff.filePath
                when (editType) {
                    // update normally created the file already, so vf is usually present; the null
                    // branch recreates it the same way revert does for deletions.
                    EditType.CREATE -> {
                        // 创建文件并写入新内容
                        WriteCommandAction.runWriteCommandAction(project) {
                            if (vf == null) {
                                val newFile = File(path)
                                newFile.parentFile.mkdirs()
                                newFile.createNewFile()
                                // 刷新缓存
                                VfsUtil.markDirtyAndRefresh(false, false, false, newFile)
                                val newVf = LocalFileSystem.getInstance().findFileByIoFile(newFile)
                                if (newVf != null) {
                                    newVf.saveText(newContent)
                                }
                            } else {
                                // 保存到原始路径
                                vf.saveText(newContent)
                            }
                        }
                        // 关闭DiffVirtualFile对应的编辑窗口
                        disposeDiff(diff)
                    }
                    EditType.MODIFY -> {
                        WriteCommandAction.runWriteCommandAction(project) {
                            vf?.writeText(newContent)
                        }
                        // 关闭DiffVirtualFile对应的编辑窗口
                        disposeDiff(diff)
                    }
                    // Accepting a deletion removes the file from disk.
                    EditType.DELETE -> {
                        WriteCommandAction.runWriteCommandAction(project) {
                            vf?.delete(project)
                        }
                        // 关闭DiffVirtualFile对应的编辑窗口
                        disposeDiff(diff)
                    }
                }
            }
        }
    }

    /**
     * 解析文件路径为虚拟文件
     *
     * @param path 要解析的文件路径
     * @param mustExist 是否需要确保文件存在（如果不存在则创建）
     * @return 解析后的虚拟文件，如果不存在，则返回 null
     */
    private fun resolveVirtualFile(path: String, mustExist: Boolean): VirtualFile? {
        val absolutePath = File(path)
        val fs = LocalFileSystem.getInstance()
        if (!absolutePath.exists() && mustExist) {
            // 如果不存在则创建文件
            absolutePath.parentFile?.mkdirs()
            absolutePath.createNewFile()
        }
        // The refreshing lookup makes a file that was just created visible to the VFS.
        return fs.refreshAndFindFileByIoFile(absolutePath)
    }

    /**
     * Opens the diff file with focus requested. Exceptions are logged rather than rethrown, and
     * the returned editors are not used.
     */
    fun showDiffEditor(diffVf: DiffVirtualFile) {
        val fileEditorManager = FileEditorManager.getInstance(project)
        if (!fileEditorManager.isFileOpen(diffVf)) {
            try {
                val editor = fileEditorManager.openFile(diffVf, true, true)
            } catch (e: Exception) {
                logger.error("Failed to open diff editor", e)
            }
        }
    }

    /**
     * Does nothing when no DiffFileEditor is open for the file.
     */
    fun showEditFile(diffVf: DiffVirtualFile) {
        val fileEditorManager = FileEditorManager.getInstance(project)
        val editors = fileEditorManager.getEditors(diffVf)
            .filterIsInstance<DiffFileEditor>()
        editors.forEach { editor -> editor.showEditFile() }
    }

    /**
     * Like showEditFile, a no-op when no DiffFileEditor is open.
     */
    fun showDiff(diffVf: DiffVirtualFile) {
        val fileEditorManager = FileEditorManager.getInstance(project)
        val editors = fileEditorManager.getEditors(diffVf)
            .filterIsInstance<DiffFileEditor>()
        editors.forEach { editor -> editor.showDiff() }
    }

    /**
     * Disposes each editor of the file and then closes it, all on the UI thread, so callers resume
     * only after the editor is gone.
     */
    private suspend fun disposeDiff(diffVirtualFile: DiffVirtualFile) {
        withContext(Dispatchers.EDT) {
            val fileEditorManager = FileEditorManager.getInstance(project)
            fileEditorManager.getEditors(diffVirtualFile).forEach {
                it.dispose()
            }
            fileEditorManager.closeFile(diffVirtualFile)
        }
    }

    /**
     * 处理文件的诊断信息
     *
     * @param virtualFile 要获取诊断信息的虚拟文件
     * @return 包含诊断消息的格式化字符串
     */
    fun processFileDiagnostics(virtualFile: VirtualFile): String {
        val message = StringBuilder()

        message.append("\n## Current File Problems\n")

        // 获取文件的诊断信息
        val diagnostics = getDiagonalsString(project, virtualFile)
        message.append(diagnostics)
        message.append("\n")

        return message.toString()
    }

    /**
     * 获取文件的诊断信息
     *
     * @param virtualFile 要获取诊断信息的虚拟文件
     * @return 诊断信息的格式化字符串
     */
    private fun getDiagonalsString(project: Project, virtualFile: VirtualFile): String {
        try {
            // The document is read inside a read action; null means no document is loaded for the
            // file.
            val document = ReadAction.compute<Document?, Throwable> {
                FileDocumentManager.getInstance().getDocument(virtualFile)
            } ?: return "No Errors Detected"

            // 获取该文件的所有标记模型
            val markupModel = DocumentMarkupModel.forDocument(document, project, false) ?: return "No Errors Detected"

            // 获取该文件的所有高亮显示
            val rawList = markupModel.allHighlighters
                .map { HighlightInfo.fromRangeHighlighter(it) }
                .filterNotNull()
                .filter { isProblem(it) }

            // Duplicates are removed by description, offset and severity. Errors come first, then
            // warnings, then weak warnings, then everything else; within a rank the list is sorted
            // by offset, with negative offsets treated as 0.
            val problemList = rawList
                .distinctBy { Triple(it.description, it.startOffset, it.severity) }
                .sortedWith(compareBy({ severityOrder(it.severity) }, { it.startOffset.coerceAtLeast(0) }))

            if (problemList.isEmpty()) {
                return "No Errors Detected"
            }

            // With maxItems 5 and 8 problems, overflow is 3, so five entries are printed plus "...
            // (3 more not shown)". A negative maxItems makes take throw, and that ends in the
            // error string.
            val maxItems = ComposerConfiguration.getInstance().state.maxDiagnosticMessages
            val total = problemList.size
            val overflow = (total - maxItems).coerceAtLeast(0)
            val topList = problemList.take(maxItems)

            val sb = StringBuilder()
            sb.append("File: ").append(virtualFile.name).append("\n")
            sb.append("Path: ").append(virtualFile.path).append("\n\n")

            for (info in topList) {
                val start = info.startOffset.coerceIn(0, document.textLength)
                val pos = if (info.startOffset >= 0 && document.textLength > 0) {
                    val line = document.getLineNumber(start) + 1
                    val col = start - document.getLineStartOffset(line - 1) + 1
                    "line ${line}, col ${col}"
                } else {
                    "file-level"
                }

                // HTML tags are stripped from the message; the tooltip is only consulted when
                // there is no description.
                val message = StringUtil.removeHtmlTags(info.description ?: info.toolTip ?: "", false).trim()
                // Known severities get short fixed names; any other severity uses its own
                // toString.
                val severityName = when (info.severity) {
                    HighlightSeverity.ERROR -> "ERROR"
                    HighlightSeverity.WARNING -> "WARNING"
                    HighlightSeverity.WEAK_WARNING -> "WEAK_WARNING"
                    HighlightSeverity.INFORMATION -> "INFO"
                    else -> info.severity.toString()
                }

                sb.append("- [")
                    .append(severityName)
                    .append("] ")
                    .append(pos)
                    .append(": ")
                    .append(message)
                    .append("\n")
            }

            if (overflow > 0) {
                sb.append("... (").append(overflow).append(" more not shown").append(")\n")
            }

            return sb.toString()
        } catch (e: Exception) {
            return "Error retrieving diagnostics: ${e.message}"
        }
    }

    private fun isProblem(info: HighlightInfo): Boolean {
        // Keeps only highlights that have a description and are at least WEAK_WARNING, which drops
        // INFORMATION-level highlights.
        return info.description != null && info.severity.myVal >= HighlightSeverity.WEAK_WARNING.myVal
    }

    /**
     * Sort rank used by getDiagonalsString; any severity not listed shares the last rank, 3.
     */
    private fun severityOrder(severity: HighlightSeverity): Int = when (severity) {
        HighlightSeverity.ERROR -> 0
        HighlightSeverity.WARNING -> 1
        HighlightSeverity.WEAK_WARNING -> 2
        else -> 3
    }
}
