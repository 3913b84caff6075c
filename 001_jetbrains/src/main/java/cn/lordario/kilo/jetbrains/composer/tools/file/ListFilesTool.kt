/*
 * Implements the list_files tool. It resolves the requested directory against the project base
 * path. While parameters are still streaming it only posts a placeholder tool message; once the
 * block is complete it lists the directory with a cap of 200 entries, formats the listing through
 * the ignore controller and asks the user to approve it. One ClineSayTool value is copied into
 * both the partial message, with empty content, and the final message, with the listing. The
 * listing is pushed as the tool result only after approval, and a missing path pushes a
 * missing-parameter error instead.
 */
package cn.lordario.kilo.jetbrains.composer.tools.file

import cn.lordario.kilo.jetbrains.composer.ClineIgnoreController
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSayTool
import cn.lordario.kilo.jetbrains.composer.service.FileService
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName
import cn.lordario.kilo.jetbrains.composer.util.formatFilesList
import cn.lordario.kilo.jetbrains.composer.util.isPathOutsideWorkspace
import cn.lordario.kilo.jetbrains.composer.util.listFiles

import com.google.gson.Gson
import com.intellij.openapi.components.service

import java.io.File
import java.nio.file.Paths
import java.util.Locale

import kotlinx.coroutines.async

class ListFilesTool : BaseToolExecutor(ToolName.LIST_FILES) {

    private val gson = Gson()

    override fun getRequiredParameters(): List<String> = listOf("path")

    override fun getOptionalParameters(): List<String> = listOf("recursive")

    override suspend fun doExecute(context: ToolContext) {
        val relDirPath = context.getParam("path")
        val recursiveRaw = context.getParam("recursive")

        // Only a case-insensitive "true" turns on recursion. A null value, "1" or "yes" all give a
        // top-level listing, while "TRUE" gives a recursive one.
        val recursive = recursiveRaw?.lowercase(Locale.getDefault()) == "true"

        // A blank path resolves to the base directory itself, and an absolute path replaces the
        // base entirely, as Path.resolve does. normalize collapses "a/../b" to "b", so "../other"
        // really points above the base when it reaches the outside-workspace check.
        val dirPath = Paths.get(context.project.basePath ?: "")
            .resolve(relDirPath.takeIf { !it.isNullOrBlank() } ?: "")
            .normalize()
            .toString()
        val isOutsideWorkspace = isPathOutsideWorkspace(dirPath, context.project)

        val sharedMessageProps: ClineSayTool = run {
            ClineSayTool(
                tool = if (!recursive) "listFilesTopLevel" else "listFilesRecursive",
                path = dirPath,
                isOutsideWorkspace = isOutsideWorkspace
            )
        }

        // Partial mode: update UI and return immediately without executing
        if (context.isPartial) {
            // Content stays empty while the block streams, because the listing is only built for
            // the complete block.
            val partialMessage = sharedMessageProps.copy(
                content = ""
            )
            val jsonStr = gson.toJson(partialMessage)
            // Drops the last partial say/tool message, if one exists, before the new ask is
            // posted.
            context.composer.removeLastPartialMessageIfExistsWithType("say", "tool")
            // Any failure from ask is swallowed, so a partial update never aborts the tool.
            try {
                context.composer.ask(ClineAsk.tool, jsonStr, partial = context.isPartial)
            } catch (_: Throwable) {
            }
            return
        }

        // This check runs only after the partial branch, because a blank path is normal
        // mid-stream. On a complete block it counts as a mistake.
        if (relDirPath.isNullOrBlank()) {
            context.composer.consecutiveMistakeCount++
            context.composer.pushToolResult(
                context.composer.sayAndCreateMissingParamError(context.block.name ?: "", "path"),
                context.block
            )
            return
        }

        // A valid call resets the mistake streak that a blank path increments.
        context.composer.consecutiveMistakeCount = 0

        // The second value reports whether the 200-entry cap was reached, and it is handed to
        // formatFilesList along with the files.
        val (files, didHitLimit) = listFiles(dirPath, recursive, 200)
        val absolutePath = File(dirPath).absolutePath

        // The project's ignore controller is passed to the formatter so it can act on ignored
        // paths in the listing.
        val controller = context.project.service<ClineIgnoreController>()
        val result = formatFilesList(absolutePath, files, didHitLimit, controller)

        val completeMessage = gson.toJson(
            sharedMessageProps.copy(content = result)
        )

        val config = ComposerConfiguration.getInstance()

        // Approval flow
        val alwaysAllowReadOnly = config.alwaysAllowReadOnly
        val alwaysAllowReadOnlyOutsideWorkspace = config.alwaysAllowReadOnlyOutsideWorkspace

        // Only the last path segment is shown, so "/proj/src" produces "view directory src/".
        context.composer.showNotificationForApprovalIfAutoApprovalEnabled(
            "CodeRider-Kilo wants to view directory ${File(absolutePath).name}/"
        )

        context.composer.removeLastPartialMessageIfExistsWithType("say", "tool")

        val fileService = context.project.service<FileService>()
        // askApproval runs on FileService's IO scope and is awaited here. An IllegalStateException
        // from it is treated as a denial, while any other exception propagates to the caller.
        val didApprove = try {
            fileService
                .ioExecuteScope.async {
                    context.composer.askApproval(context.block, ClineAsk.tool, completeMessage)
                }.await()
        } catch (_: IllegalStateException) {
            false
        }

        // A denied request returns without pushing the listing.
        if (!didApprove) {
            return
        }

        context.composer.pushToolResult(result, context.block)
    }

    /**
     * The cwd is embedded so the model knows what the relative path parameter is resolved against.
     */
    override fun getDescription(context: DescriptionContext): String {
        val cwd = context.cwd
        return """
## list_files
Description: Request to list files and directories within the specified directory. If recursive is true, it will list all files and directories recursively. If recursive is false or not provided, it will only list the top-level contents. Do not use this tool to confirm the existence of files you may have created, as the user will let you know if the files were created successfully or not.
Parameters:
- path: (required) The path of the directory to list contents for (relative to the current working directory $cwd)
- recursive: (optional) Whether to list files recursively. Use true for recursive listing, false or omit for top-level only.
Usage:
<list_files>
<path>Directory path here</path>
<recursive>true or false (optional)</recursive>
</list_files>
        """.trimIndent()
    }
}
