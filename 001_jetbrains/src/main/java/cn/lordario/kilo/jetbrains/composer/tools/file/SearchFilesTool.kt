/*
 * Runs the search_files tool. It resolves the requested directory against the project base path,
 * unescapes HTML entities in the regex, and builds one ClineSayTool payload that is reused for
 * every message. While the tool call is still streaming (partial), it only shows a tool ask with
 * empty content. Once the call is complete, it checks the regex and the path, adding to the
 * composer's consecutive mistake count if either is missing. It then runs regexSearchFiles with
 * the project's ClineIgnoreController, asks for approval on the FileService IO scope, and pushes
 * the results only if they are approved.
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
import cn.lordario.kilo.jetbrains.composer.util.isPathOutsideWorkspace
import cn.lordario.kilo.jetbrains.composer.util.regexSearchFiles
import cn.lordario.kilo.jetbrains.composer.util.unescapeHtml

import com.google.gson.Gson
import com.intellij.openapi.components.service

import java.io.File
import java.nio.file.Paths

import kotlinx.coroutines.async

/**
 * Regex search tool executor
 */

class SearchFilesTool : BaseToolExecutor(ToolName.SEARCH_FILES) {
    private val gson = Gson()

    override fun getRequiredParameters(): List<String> = listOf("path", "regex")
    override fun getOptionalParameters(): List<String> = listOf("file_pattern")

    override suspend fun doExecute(context: ToolContext) {
        val relPathRaw = context.getParam("path")
        // Strips one leading "./" and then one leading "/" so the path resolves under the base
        // path; for example "./src" and "/src" both become "src".
        val relPath = relPathRaw?.removePrefix("./")?.removePrefix("/")
        val regexRaw = context.getParam("regex")
        val rawRegex = regexRaw?.let { it.unescapeHtml() }
        val filePattern = context.getParam("file_pattern")

        val basePath = context.project.basePath ?: ""
        // A null path resolves as "", which yields the base directory itself, and normalize folds
        // ".." segments: base "/p" with "src/../lib" gives "/p/lib".
        val absolutePath = Paths.get(basePath).resolve(relPath ?: "").normalize().toString()
        val isOutsideWorkspace = isPathOutsideWorkspace(absolutePath, context.project)

        // The partial and the complete message share these props and differ only in the content
        // set through copy.
        val sharedMessageProps = ClineSayTool(
            tool = "searchFiles",
            path = absolutePath,
            isOutsideWorkspace = isOutsideWorkspace,
            regex = rawRegex ?: "",
            filePattern = filePattern ?: ""
        )

        // Handle partial
        if (context.isPartial) {
            val partialMessage = sharedMessageProps.copy(content = "")
            val jsonStr = gson.toJson(partialMessage)
            // Drops the previous partial tool message first, so each streaming update replaces it
            // and does not stack up.
            context.composer.removeLastPartialMessageIfExistsWithType("say", "tool")
            try {
                // Any exception from the partial ask is swallowed, so a failed streaming update
                // does not escape doExecute.
                context.composer.ask(ClineAsk.tool, jsonStr, context.isPartial)
            } catch (_: Throwable) { }
            return
        }

        // Missing required regex
        if (rawRegex == null) {
            // A missing regex counts toward the consecutive mistake total. The total resets below
            // only once the regex and the path are present.
            context.composer.consecutiveMistakeCount += 1
            context.composer.pushToolResult(
                context.composer.sayAndCreateMissingParamError("search_files", "regex"),
                context.block
            )
            return
        }
        // Missing required path
        if (context.getParam("path") == null) {
            context.composer.consecutiveMistakeCount += 1
            context.composer.pushToolResult(
                context.composer.sayAndCreateMissingParamError("search_files", "path"),
                context.block
            )
            return
        }
        // The mistake count is reset only after both required parameters are present.
        context.composer.consecutiveMistakeCount = 0

        // Execute search
        val projectDir = Paths.get(context.project.basePath ?: "")
        val searchDir = Paths.get(absolutePath)
        val clineIgnoreController = context.project.service<ClineIgnoreController>()
        // The returned string becomes both the content of the approval message and the final tool
        // result.
        val results = regexSearchFiles(projectDir, searchDir, rawRegex, filePattern, clineIgnoreController)

        // Approval flow
        val completeMessage = gson.toJson(sharedMessageProps.copy(content = results))
        val autoApprovalSettings = ComposerConfiguration.getInstance()
        // Read-only auto-approval settings are read but not applied here
        autoApprovalSettings.alwaysAllowReadOnly
        autoApprovalSettings.alwaysAllowReadOnlyOutsideWorkspace
        context.composer.showNotificationForApprovalIfAutoApprovalEnabled(
            "CodeRider-Kilo wants to search files in ${File(absolutePath).name}/"
        )
        // Removes any leftover partial tool message so the complete ask replaces it instead of
        // appearing alongside it.
        context.composer.removeLastPartialMessageIfExistsWithType("say", "tool")

        val fileService = context.project.service<FileService>()
        // The approval prompt runs on FileService's IO scope and is awaited here; an
        // IllegalStateException counts as a denial, while other exceptions propagate.
        val approved = try {
            fileService.ioExecuteScope.async {
                context.composer.askApproval(context.block, ClineAsk.tool, completeMessage)
            }.await()
        } catch (e: IllegalStateException) {
            false
        }
        // On denial the search results are never pushed from this method.
        if (!approved) return

        context.composer.pushToolResult(results, context.block)
    }

    /**
     * The prompt text interpolates context.cwd so the model knows which directory relative paths
     * start from.
     */
    override fun getDescription(context: DescriptionContext): String {
        return """
## search_files
Description: Request to perform a regex search across files in a specified directory, providing context-rich results. This tool searches for patterns or specific content across multiple files, displaying each match with encapsulating context.
Parameters:
- path: (required) The path of the directory to search in (relative to the current working directory ${context.cwd}). This directory will be recursively searched.
- regex: (required) The regular expression pattern to search for. Uses Rust regex syntax.
- file_pattern: (optional) Glob pattern to filter files (e.g., '*.ts' for TypeScript files). If not provided, it will search all files (*).
Usage:
<search_files>
<path>Directory path here</path>
<regex>Your regex pattern here</regex>
<file_pattern>file pattern here (optional)</file_pattern>
</search_files>
""".trimIndent()
    }
}
