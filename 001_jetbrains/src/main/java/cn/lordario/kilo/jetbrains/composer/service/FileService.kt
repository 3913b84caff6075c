/*
 * Project-level service that opens files in the editor, applies model-proposed whole-file writes
 * or search/replace edits through a diff view gated by user approval, and reads files as text for
 * the model. handleWriteOrReplaceFile takes a tool block whose params may still be incomplete.
 * While the block is partial it only refreshes the preview held by diffViewProvider. Once
 * complete, it builds the final text, asks the composer for approval on ioExecuteScope, then saves
 * or reverts through the same provider, keyed by absolute path. extractTextFromFile picks an
 * extractor by file extension and then cuts the text to a configured line window.
 */
package cn.lordario.kilo.jetbrains.composer.service

import cn.lordario.kilo.jetbrains.composer.ClineIgnoreController
import cn.lordario.kilo.jetbrains.composer.Composer
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.AssistantMessageContent
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.dto.ClineSayTool
import cn.lordario.kilo.jetbrains.composer.dto.OpenFileOptions
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffViewProvider
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffVirtualFileSystem
import cn.lordario.kilo.jetbrains.composer.service.diff.EditType
import cn.lordario.kilo.jetbrains.composer.util.constructNewFileContent
import cn.lordario.kilo.jetbrains.composer.util.isPathOutsideWorkspace
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.utils.DiffService

import com.google.gson.Gson
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import org.apache.poi.xwpf.usermodel.XWPFDocument

@Service(Service.Level.PROJECT)
class FileService(private val project: Project) {
    // 专用 IO 作用域
    val ioExecuteScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Fetched once at construction. Every preview, save and revert below goes through this one
     * provider, addressed by the same normalized absolute path.
     */
    private val diffViewProvider = project.getService(DiffViewProvider::class.java)

    /**
     * May be null for a project without a base directory. Only openFile reads it, for its "./"
     * fallback; handleWriteOrReplaceFile resolves against project.basePath itself.
     */
    var basePath = project.basePath

    /**
     * Default line window for extractTextFromFile, used when the configured maxReadFileLine is
     * negative.
     */
    val MAX_CONTENT_LINES = 1000

    /**
     * 打开文件
     * @param absolutePath 绝对路径
     * @param options 打开选项
     */
    suspend fun openFile(absolutePath: String, options: OpenFileOptions? = null) {
        // Looks the path up in the VFS under a read action. On a miss it can create the file on
        // disk and then refresh the VFS so it sees the new file. The editor work is finally queued
        // on the EDT.
        try {
            var vFile = com.intellij.openapi.application.ReadAction.compute<com.intellij.openapi.vfs.VirtualFile?, RuntimeException> {
                LocalFileSystem.getInstance().findFileByPath(absolutePath)
            }
            if (vFile == null) {
                // 支持 ./xxx 相对路径
                val pathToCreateAt = if (absolutePath.startsWith("./")) {
                    // "./src/A.kt" with basePath "/p" drops the two-character prefix and resolves
                    // to "/p/src/A.kt"; other strings are taken as given.
                    val relativePath = absolutePath.substring(2)
                    // Without a project base path the user home directory is used. If that is also
                    // unavailable, the raw "./" string is used unchanged.
                    val fallbackBasePath = basePath ?: System.getProperty("user.home")
                    fallbackBasePath?.let {
                        Paths.get(it, relativePath)
                    } ?: Paths.get(absolutePath)
                } else {
                    Paths.get(absolutePath)
                }
                // A file is only created when the caller asks for it. A path ending in either
                // separator names a directory, so it is never created, and an existing file is
                // never overwritten. The initial content defaults to an empty string.
                if (options?.create == true &&
                    !absolutePath.endsWith("/") &&
                    !absolutePath.endsWith("\\") &&
                    Files.notExists(pathToCreateAt)) {
                    withContext(Dispatchers.IO) {
                        // Missing parent directories must exist before writeString, which
                        // otherwise fails for a new subfolder.
                        pathToCreateAt.toFile().parentFile.mkdirs()
                        Files.writeString(pathToCreateAt, options?.content ?: "", Charsets.UTF_8)
                    }
                }
                // A file just written with java.nio is not known to the VFS yet. A plain
                // findFileByPath could miss it, so the VFS is refreshed for that path inside a
                // write action.
                vFile = com.intellij.openapi.application.WriteAction.computeAndWait<com.intellij.openapi.vfs.VirtualFile?, RuntimeException> {
                    LocalFileSystem.getInstance().refreshAndFindFileByPath(pathToCreateAt.toString())
                }
                // Still null when nothing was created and the path does not exist. The user gets a
                // dialog and nothing is opened.
                if (vFile == null) {
                    Messages.showErrorDialog(project, "Could not open file: $absolutePath", "Error")
                    return
                }
            }

            // EDT 线程打开文件
            invokeLater {
                val fem = FileEditorManager.getInstance(project)
                // An already-open file is closed and reopened only when its document has no
                // unsaved changes. With unsaved changes it is just opened again, which focuses the
                // existing editor.
                if (fem.isFileOpen(vFile)) {
                    // vFile is a var captured by the lambda, so it is copied to a val before being
                    // passed into the nested read action.
                    val vf = vFile
                    val document = com.intellij.openapi.application.ReadAction.compute<Boolean, RuntimeException> {
                        val doc = FileDocumentManager.getInstance().getDocument(vf)
                        doc != null && !FileDocumentManager.getInstance().isDocumentUnsaved(doc)
                    }
                    if (document) {
                        fem.closeFile(vFile)
                    }
                }
                // 使用 requestFocus 参数激活焦点
                fem.openFile(vFile, true, true)
            }

        } catch (e: Exception) {
            // Every failure here ends in an error dialog plus a stack trace; nothing is rethrown
            // to the suspending caller.
            Messages.showErrorDialog(project, "Could not open file: $absolutePath\n${e.localizedMessage ?: ""}", "Error")
            e.printStackTrace()
        }
    }


    /**
     * Handles both write_to_file (full "content") and replace_in_file ("diff" with SEARCH/REPLACE
     * blocks) for one block. Partial blocks only update the diff preview. Complete blocks go
     * through approval, then save or revert, and report the saved file back to the model through
     * composer.pushToolResult.
     */
    suspend fun handleWriteOrReplaceFile(block: AssistantMessageContent, composer: Composer) {
        val relPath = block.getParam("path")
        val rawContent = block.getParam("content")
        val diffPatch = block.getParam("diff")

        // Returns without any message or preview when path is absent, or when neither content nor
        // diff is present.
        if (relPath == null || (rawContent == null && diffPatch == null)) return

        // 1. 访问权限检查
        val controller = project.service<ClineIgnoreController>()
        // Ignore rules are checked before any file is read. A denied path marks the tool as
        // rejected, shows the ignore error and leaves the diff view untouched.
        if (!controller.validateAccess(relPath)) {
            composer.didRejectTool = true
            composer.say(ClineSay.clineignore_error, relPath)
            composer.pushToolResult(ResponseUtil.toolError(ResponseUtil.clineIgnoreError(relPath)), block)
            return
        }

        // 2. 解析绝对路径 + 确定文件状态
        val absPath = Paths.get(project.basePath ?: "")
            .resolve(relPath)
            .normalize()
            .toString()

        // absPath comes from project.basePath plus the relative path, normalized, so "a/../b.txt"
        // becomes "<base>/b.txt". With no base path it resolves relative to the process working
        // directory.
        val localFileSystem = LocalFileSystem.getInstance()
        val virtualFile = localFileSystem.refreshAndFindFileByPath(absPath)
        // A zero-length file that the diff view itself created for a still-unfinished CREATE edit
        // counts as not existing. editType therefore stays CREATE across partial updates, and the
        // tool is labelled newFileCreated.
        val fileExists = virtualFile != null && !isCreatedByPendingEdit(absPath, virtualFile)
        // An empty string for a new file. This is the base text the diff is applied to and the
        // text quoted back when applying fails.
        val originalContent = virtualFile?.let { VfsUtil.loadText(it) } ?: ""
        val editType = if (fileExists) EditType.MODIFY else EditType.CREATE

        // 3. 构建默认 ClineSayTool 结构
        val shared = ClineSayTool(
            tool = if (fileExists) "editedExistingFile" else "newFileCreated",
            path = relPath,
            content = diffPatch ?: rawContent
        )

        // Only this outer try decides the failure path. IllegalStateException ends the call
        // silently with the diff view as it was. Any other exception is reported through
        // composer.handleError and the preview is reverted.
        try {
            // 分支 A：内容完整，应用更改并请求用户审批
            if (!block.partial) {
                // 处理参数缺失错误
                if ((block.name == "replace_in_file" && diffPatch == null) ||
                    (block.name == "write_to_file" && rawContent == null)) {
                    // A complete block missing the param its tool needs counts as a mistake. The
                    // missing param name ("diff" or "content") is reported and the preview is not
                    // touched. Tool names other than these two pass this check.
                    composer.consecutiveMistakeCount++
                    composer.pushToolResult(
                        composer.sayAndCreateMissingParamError(
                            block.name!!,
                            if (block.name == "replace_in_file") "diff" else "content"
                        ),
                        block
                    )
                    return
                }

                // A well-formed complete block resets the consecutive-mistake counter.
                composer.consecutiveMistakeCount = 0
                val msg = Gson().toJson(shared.copy(content = diffPatch ?: rawContent))

                // 构建 newContent
                val (newContent, emptyLines) = try {
                    // The diff wins when both params are present and is applied to originalContent
                    // with the final flag true. For full content the sanitized text serves as both
                    // values, so "```kotlin\nval a = 1\n```" becomes "val a = 1".
                    val (full, empties) = when {
                        diffPatch != null -> {
                            val r = constructNewFileContent(diffPatch, originalContent, true)
                            r.first to r.second
                        }
                        else -> {
                            val sanitized = sanitizeModelContent(rawContent!!)
                            sanitized to sanitized
                        }
                    }
                    // Only the text to be written loses its trailing whitespace. The second value
                    // is kept as is for the tracking counts below.
                    full.trimEnd() to empties
                } catch (err: Exception) {
                    // If the new text cannot be built, for example when a SEARCH block does not
                    // match, the model receives the error with the untouched original content. The
                    // preview is then reverted and nothing is saved.
                    composer.say(ClineSay.diff_error, relPath)
                    composer.pushToolResult(
                        ResponseUtil.toolError(
                            """
                            ${err.message}

                            This is likely because the SEARCH block content doesn't match exactly with what's in the file, or if you used multiple SEARCH/REPLACE blocks they may not have been in the order they appear in the file.

                            The file was reverted to its original state:

                            <file_content path="$relPath">
                            $originalContent
                            </file_content>

                            Try again with a more precise SEARCH block.
                            (If you keep running into this error, you may use the write_to_file tool as a workaround.)
                            """.trimIndent()
                    ),
                    block
                )
                diffViewProvider.revert(absPath)
                return
            }

            // 此时 newContent 已构建
            CoderiderTrackClient.recordAICodeSuggestionDisplayEvent(
                CoderiderTrackClient.SceneType.LOOM,
                emptyLines.trim().lines().size,
                ModelsConfiguration.getInstance().currentLoomModel.key
            )
            // The callback receives a numeric pair computed from original versus new text,
            // reported as a generation diff event. The same call is repeated after approval as an
            // adopt event.
            DiffService.submitDiff(originalContent, newContent) { pair ->
                CoderiderTrackClient.recordAICodeGenerateDiffEvent(
                    CoderiderTrackClient.SceneType.LOOM,
                    pair.first.toInt(),
                    pair.second.toInt(),
                    ModelsConfiguration.getInstance().currentLoomModel.key
                )
            }


            // 展示 diff view
            diffViewProvider.update(absPath, editType, newContent, true, true, false)

                // 构造供用户审批的消息
                val isWriteProtected = controller.isWriteProtected(relPath)
                // Both flags go into the approval payload. isWriteProtected is also passed to ask
                // as its fourth argument.
                val isOutsidePath = isPathOutsideWorkspace(absPath, project)
                val message = Gson().toJson(
                    shared.copy(
                        content = diffPatch ?: rawContent,
                        isOutsideWorkspace = isOutsidePath,
                        isProtected = isWriteProtected
                    )
                )

                val config = ComposerConfiguration.getInstance()
                val autoApprovalEnabled = config.alwaysAllowWrite
                val alwaysAllowWriteOutsideWorkspace = config.alwaysAllowWriteOutsideWorkspace
                val alwaysAllowWriteProtected = config.alwaysAllowWriteProtected

                // Only the file name is shown, so "src/main/B.kt" appears as "B.kt". The wording
                // depends on whether the file already existed.
                composer.showNotificationForApprovalIfAutoApprovalEnabled(
                    if (fileExists) "CodeRider-Kilo wants to edit ${File(relPath).name}"
                    else "CodeRider-Kilo wants to create ${File(relPath).name}"
                )

                //询问用户是否批准应用更改
                composer.removeLastPartialMessageIfExistsWithType("say", "tool")
                // The ask runs on ioExecuteScope but is awaited at once, so this call suspends
                // until the user answers. Only the exact response "yesButtonClicked" counts as
                // approval; any other answer is a denial.
                val approveDeferred = ioExecuteScope.async {
                    val askResult = composer.ask(ClineAsk.tool, message, false, isWriteProtected)
                    val response = askResult.response
                    val feedbackText = askResult.text
                    val feedbackImages = askResult.images

                    // 用户点击取消
                    if (response != "yesButtonClicked") {
                        // The denial is recorded, and the model is told whether the file kept its
                        // contents or was never created. didRejectTool is set after any feedback
                        // has been forwarded.
                        CoderiderTrackClient.recordAIGenerateRejectEvent(
                            CoderiderTrackClient.SceneType.LOOM,
                            ModelsConfiguration.getInstance().currentLoomModel.key
                        )
                        val reason = if (fileExists) "The file was not updated, and maintains its original contents."
                        else "The file was not created."
                        composer.pushToolResult("The user denied this operation. $reason", block)
                        // Feedback is forwarded when there is non-blank text or at least one
                        // image, in both the deny and the approve branch.
                        if (!feedbackText.isNullOrBlank() || !feedbackImages.isNullOrEmpty()) {
                            composer.pushAdditionalToolFeedback(feedbackText, feedbackImages)
                            composer.say(ClineSay.user_feedback, feedbackText, feedbackImages)
                        }
                        composer.didRejectTool = true
                        return@async false
                    }

                    // 用户点击应用
                    if (!feedbackText.isNullOrBlank() || !feedbackImages.isNullOrEmpty()) {
                        composer.pushAdditionalToolFeedback(feedbackText, feedbackImages)
                        composer.say(ClineSay.user_feedback, feedbackText, feedbackImages)
                    }
                    return@async true
                }

                // On denial the preview is reverted and the method returns, so no save and no
                // checkpoint take place.
                val applyAccepted = approveDeferred.await()
                if (!applyAccepted) {
                    diffViewProvider.revert(absPath)
                    return
                }
                CoderiderTrackClient.recordAICodeGenerationEvent(
                    CoderiderTrackClient.SceneType.LOOM,
                    emptyLines.trim().length.toLong(),
                    ModelsConfiguration.getInstance().currentLoomModel.key
                )
                // The line count comes from the trimmed second value: "a\nb\n" trims to "a\nb",
                // which is 2 lines. An empty value still counts as 1 line, because "".lines() has
                // one element.
                CoderiderTrackClient.recordAICodeSuggestionAdoptEvent(
                    CoderiderTrackClient.SceneType.LOOM,
                    1,
                    emptyLines.trim().lines().size,
                    ModelsConfiguration.getInstance().currentLoomModel.key
                )
                DiffService.submitDiff(originalContent, newContent) { pair ->
                    CoderiderTrackClient.recordAICodeAdoptDiffEvent(
                        CoderiderTrackClient.SceneType.LOOM,
                        pair.first.toInt(),
                        pair.second.toInt(),
                        ModelsConfiguration.getInstance().currentLoomModel.key
                    )
                }
                // Saving writes what the diff view currently holds. The result carries userEdits,
                // auto-formatting edits, finalContent and an optional new-problems note, and these
                // decide which response is built below.
                val result = diffViewProvider.saveChanges(absPath)
                val userEdits = result.userEdits
                val finalContent = result.finalContent
            val autoFormattingEdits = result.autoFormattingEdits

            // Both responses include any auto-formatting edits and the full saved content, which
            // the model is told to use as the base for later SEARCH blocks. When userEdits is
            // present it is also shown in the UI as a user_feedback_diff.
            if (userEdits != null) {
                // Report the user's edits
                val editsSay = ClineSayTool(
                    tool = if (fileExists) "editedExistingFile" else "newFileCreated",
                    path = relPath,
                    diff = userEdits
                )
                composer.say(
                    ClineSay.user_feedback_diff,
                    Gson().toJson(editsSay)
                )


                // Build response
                val sb = StringBuilder()
                sb.append("The user made the following updates to your content:\n\n$userEdits\n\n")
                if (autoFormattingEdits != null) {
                    sb.append(
                        """
                                    The user's editor also applied the following auto-formatting to your content:

                                    $autoFormattingEdits

                                    (Note: Pay close attention to changes such as single quotes being converted to double quotes, semicolons being removed or added, long lines being broken into multiple lines, adjusting indentation style, adding/removing trailing commas, etc. This will help you ensure future SEARCH/REPLACE operations to this file are accurate.)

                                    """.trimIndent()
                    )
                }
                sb.append(
                    """
                                The updated content, which includes both your original modifications and the additional edits, has been successfully saved to $relPath. Here is the full, updated content of the file that was saved:

                                <final_file_content path="$relPath">
                                $finalContent
                                </final_file_content>

                                Please note:
                                1. You do not need to re-write the file with these changes, as they have already been applied.
                                2. Proceed with the task using this updated file content as the new baseline.
                                3. If the user's edits have addressed part of the task or changed the requirements, adjust your approach accordingly.
                                4. IMPORTANT: For any future changes to this file, use the final_file_content shown above as your reference. This content reflects the current state of the file, including both user edits and any auto-formatting (e.g., if you used single quotes but the formatter converted them to double quotes). Always base your SEARCH/REPLACE operations on this final version to ensure accuracy.
                                """.trimIndent()
                )
                // The new-problems note is appended after the final content, separated by one
                // newline here and by a blank line in the other branch.
                result.newProblemsMessage?.let { sb.append("\n$it") }

                composer.pushToolResult(sb.toString(), block)
            } else {
                val sb = StringBuilder()
                sb.append("The content was successfully saved to $relPath.\n\n")
                if (autoFormattingEdits != null) {
                    sb.append(
                        """
                                    Along with your edits, the user's editor applied the following auto-formatting to your content:

                                    $autoFormattingEdits

                                    (Note: Pay close attention to changes such as single quotes being converted to double quotes, semicolons being removed or added, long lines being broken into multiple lines, adjusting indentation style, adding/removing trailing commas, etc. This will help you ensure future SEARCH/REPLACE operations to this file are accurate.)

                                    """.trimIndent()
                    )
                }

                sb.append(
                    """
                                Here is the full, updated content of the file that was saved:

                                <final_file_content path="$relPath">
                                $finalContent
                                </final_file_content>

                                IMPORTANT: For any future changes to this file, use the final_file_content shown above as your reference. This content reflects the current state of the file, including any auto-formatting (e.g., if you used single quotes but the formatter converted them to double quotes). Always base your SEARCH/REPLACE operations on this final version to ensure accuracy.
                                """.trimIndent()
                )

                result.newProblemsMessage?.let { sb.append("\n\n$it") }

                composer.pushToolResult(sb.toString(), block)
            }

            // A checkpoint is saved only after a successful save. Rejection, missing params and
            // build failures all return before this point.
            composer.saveCheckpoint()

        } else {
            // 构建一次“partial”提示，更新 diff view
            val partialMsg = Gson().toJson(shared)
            // Any trailing partial "ask tool" message is removed first, and the current payload is
            // then asked again with the partial flag, so the UI follows the streaming block.
            composer.removeLastPartialMessageIfExistsWithType("ask", "tool")
            try {
                composer.ask(ClineAsk.tool, partialMsg, block.partial)
            } catch (e: Throwable) {
                // partial 提示失败不影响后续的 diff view 更新
            }

            // 计算 partial newContent
            val partialContent = try {
                // In this branch block.partial is true, so the diff is applied with the final flag
                // false. Full content is sanitized in the same way as for complete blocks.
                val full = when {
                    diffPatch != null -> constructNewFileContent(
                        diffPatch,
                        originalContent,
                        !block.partial
                    ).first
                    else -> sanitizeModelContent(rawContent!!)
                }
                full.trimEnd()
            } catch (e: Exception) {
                // If the diff cannot be applied yet, the preview falls back to the original
                // content instead of failing.
                originalContent
            }

            // Partial blocks only refresh the preview. Nothing is saved, approved or checkpointed
            // here.
            diffViewProvider.update(absPath, editType, partialContent, false, true)
            return
        }
    } catch (e: IllegalStateException) {
        // 状态异常直接忽略
    } catch (e: Exception) {
        // Errors other than IllegalStateException are reported to the composer with this block.
        // The preview is then reverted, so a half-applied edit is not left showing.
        composer.handleError("writing file", e, block)
        e.printStackTrace()
        // 清理：撤销 UI 上的差异视图
        diffViewProvider.revert(absPath)
    }
}

/**
 * While a new file's content streams in, the diff view creates the file empty; until that edit is
 * finished the file still counts as new (so a rejection deletes it again).
 */
private fun isCreatedByPendingEdit(absPath: String, file: VirtualFile): Boolean =
    file.length == 0L && DiffVirtualFileSystem.get(absPath)?.let { it.editType == EditType.CREATE && !it.isFinished } == true

/**
 * Strips one outer Markdown fence line at the start and at the end, unescapes XML entities, then
 * removes control characters. "```\nx\n```" first loses its opening line to become "x\n```", then
 * its closing line to become "x". Text with leading spaces before the fence is not stripped.
 */
private fun sanitizeModelContent(text: String): String {
    var s = text
    // 1. 剥离最外层的 Markdown fenced code block
    if (s.startsWith("```")) {
        val lines = s.lines()
        s = lines.drop(1).joinToString("\n")
    }
    // Checked after the first strip, so a fence that only closes the text is still removed.
    if (s.endsWith("```")) {
        val lines = s.lines()
        s = lines.dropLast(1).joinToString("\n")
    }
    // 2. 反转义 XML 实体
    s = StringUtil.unescapeXmlEntities(s)
    // 3. 清除不可见/控制字符
    s = s.replace(Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F]"), "")
    return s
}


    private fun isIgnored(project: Project, file: VirtualFile): Boolean {
        // 过滤掉 .git 目录上的所有文件
        if (file.path.contains("/.git/") || file.path.endsWith("/.git")) {
            return true
        }
        val changeListManager = ChangeListManager.getInstance(project)
        if (changeListManager.isIgnoredFile(file)) {
            return true
        }
        val statusManager = FileStatusManager.getInstance(project)
        return statusManager.getStatus(file) == FileStatus.IGNORED
    }

    /**
     * Throws IllegalArgumentException for a missing path and IllegalStateException for a binary
     * file of any other extension. Otherwise returns the selected 1-based lines followed by a
     * "[showing lines a-b of n lines]" marker, plus a warning when the window cut the requested
     * range.
     */
    fun extractTextFromFile(filePath: String, startLine: Int?, endLine: Int?): String {
        val file = File(filePath)
        if (!file.exists()) throw IllegalArgumentException("File not found: $filePath")

        // The extension match ignores case, so "Report.PDF" uses the PDF extractor.
        val ext = file.extension.lowercase(Locale.getDefault())
        val content = when (ext) {
            "pdf" -> extractTextFromPDF(filePath)
            "docx" -> extractTextFromDOCX(filePath)
            "ipynb" -> extractTextFromIPYNB(filePath)
            else -> {
                // Only files without a dedicated extractor are checked for binary content; all
                // others are read as UTF-8.
                if (isBinaryFile(filePath)) {
                    throw IllegalStateException("Cannot read text for file type: $ext")
                }
                file.readText(Charsets.UTF_8)
            }
        }

        // lines() counts a trailing newline as one more empty line, so "a\nb\n" gives 3 lines.
        val lines = content.lines()
        val totalLines = lines.size

        // 确定最大行数限制
        val configLimit = ComposerConfiguration.getInstance().maxReadFileLine
        // A negative setting means the 1000-line default, 0 means no limit, and a positive value
        // is used as the limit.
        val maxLines = when {
            configLimit < 0 -> MAX_CONTENT_LINES        // -1 = use default (1000)
            configLimit == 0 -> Int.MAX_VALUE           // 0 = unlimited
            else -> configLimit                         // specific limit (positive)
        }

        // Determine requested range
        val requestedStart = max(1, startLine ?: 1)
        // 以 Long 计算，避免 maxLines 为 Int.MAX_VALUE 时溢出
        val limitEnd = (requestedStart.toLong() + maxLines - 1).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // endLine is capped at totalLines but never drops below start-1. For a 3000-line file with
        // endLine 2000 and limit 1000: start 1, limitEnd 1000, requestedEnd 2000, actualEnd 1000,
        // and the warning reports truncation to 1-1000. With start 5 and end 2, requestedEnd
        // becomes 4 and the selection is empty.
        val requestedEnd = max(requestedStart - 1, min(endLine ?: limitEnd, totalLines))

        // Apply max line limit
        val actualEnd = min(requestedEnd, limitEnd)

        // 如果 start > totalLines，返回提示
        if (requestedStart > totalLines) {
            val limitInfo = "lines $requestedStart-$actualEnd of $totalLines lines"
            return "... [showing $limitInfo]"
        }

        // Extract lines
        val selectedLines = lines.subList(requestedStart - 1, actualEnd).joinToString("\n")

        val wasTruncated = actualEnd < requestedEnd
        val warning = if (wasTruncated) {
            "\n[WARNING] Requested lines $requestedStart-$requestedEnd, but truncated to $requestedStart-$actualEnd (max $maxLines lines)"
        } else {
            ""
        }

        val limitInfo = "lines $requestedStart-$actualEnd of $totalLines lines"
        val truncationInfo = "\n... [showing $limitInfo]"

        // The marker is always appended, even when the whole file fits; the warning is added only
        // when the limit shortened the range.
        return "$selectedLines$truncationInfo$warning"
    }

    /**
     * PDF pages are numbered from 1. Each page's extracted text is followed by a newline.
     */
    private fun extractTextFromPDF(filePath: String): String {
        java.io.FileInputStream(filePath).use { fis ->
            PdfDocument(PdfReader(fis)).use { pdf ->
                val sb = StringBuilder()
                for (i in 1..pdf.numberOfPages) {
                    sb.append(PdfTextExtractor.getTextFromPage(pdf.getPage(i))).append('\n')
                }
                return sb.toString()
            }
        }
    }

    /**
     * Each paragraph's text is followed by a newline, in document order.
     */
    private fun extractTextFromDOCX(filePath: String): String {
        java.io.FileInputStream(filePath).use { fis ->
            XWPFDocument(fis).use { doc ->
                val sb = StringBuilder()
                for (p in doc.paragraphs) {
                    sb.append(p.text).append('\n')
                }
                return sb.toString()
            }
        }
    }

    /**
     * Only markdown and code cells are read. Source entries are concatenated as stored and a
     * newline closes each cell. A notebook without a "cells" array gives an empty string, and
     * outputs are never read.
     */
    private fun extractTextFromIPYNB(filePath: String): String {
        val jsonText = File(filePath).readText(Charsets.UTF_8)
        val gson = Gson()
        val nb = gson.fromJson(jsonText, com.google.gson.JsonObject::class.java)
        val cells = nb.getAsJsonArray("cells") ?: return ""
        val sb = StringBuilder()
        for (c in cells) {
            val cell = c.asJsonObject
            // Cells of any other type are skipped.
            when (cell["cell_type"].asString) {
                "markdown", "code" -> {
                    if (cell.has("source")) {
                        val source = cell.getAsJsonArray("source")
                        for (line in source) {
                            sb.append(line.asString)
                        }
                        sb.append('\n')
                    }
                }
            }
        }
        return sb.toString()
    }

    /**
     * Scans at most the first 8192 bytes. More than four zero bytes mark the file as binary, so 5
     * zero bytes means binary and 4 do not. An empty file counts as text.
     */
    private fun isBinaryFile(filePath: String): Boolean {
        java.io.FileInputStream(File(filePath)).use { fis ->
            val buffer = fis.readNBytes(8192)
            var nullCount = 0
            for (byte in buffer) {
                if (byte.toInt() == 0) {
                    nullCount++
                    if (nullCount > 4) return true
                }
            }
            return false
        }
    }
}
