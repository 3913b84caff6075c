/*
 * Handles a read_file tool call by resolving the given path against the project base directory and
 * sending a "readFile" tool message to the composer. While the call is still streaming, it only
 * posts a partial ask and returns. Once the call is complete, a missing path raises the composer's
 * mistake counter and reports an error. Otherwise the counter is reset and approval is requested
 * on the file service's IO scope. Only an approved request gets the file text pushed back as the
 * tool result.
 */
package cn.lordario.kilo.jetbrains.composer.tools.file

import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSayTool
import cn.lordario.kilo.jetbrains.composer.service.FileService
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName
import cn.lordario.kilo.jetbrains.composer.util.isPathOutsideWorkspace
import com.google.gson.Gson
import com.intellij.openapi.components.service
import kotlinx.coroutines.async

class ReadFileTool : BaseToolExecutor(ToolName.READ_FILE) {

    private val gson = Gson()
    override fun getRequiredParameters(): List<String> {
        return listOf("path")
    }

    override fun getOptionalParameters(): List<String> {
        return listOf("start_line", "end_line")
    }

    override suspend fun doExecute(context: ToolContext) {
        val relPath = context.getParam("path")
        // A null base path or relative path becomes "", so a path is always built, even for
        // partial calls with no path yet. normalize collapses ".." segments before the
        // outside-workspace check, so base /p with "../x" is checked as /x.
        val path = java.nio.file.Paths.get(context.project.basePath ?: "").resolve(relPath ?: "").normalize().toString()
        val isOutsideWorkspace = isPathOutsideWorkspace(path, context.project)
        val sharedMessageProps = ClineSayTool(
            tool = "readFile",
            path = path,
            isOutsideWorkspace = isOutsideWorkspace
        )

        // Streaming calls send empty content and first drop any earlier partial tool message, so
        // only the latest one is shown. Failures from ask are swallowed by runCatching.
        if (context.isPartial) {
            val partialMessage = sharedMessageProps.copy(content = "")
            val jsonStr = gson.toJson(partialMessage)
            context.composer.removeLastPartialMessageIfExistsWithType("say", "tool")
            runCatching { context.composer.ask(ClineAsk.tool, jsonStr, context.isPartial) }
            return
        }

        // The null check comes after the partial branch, so a call still streaming without a path
        // shows a message instead of counting as a mistake.
        if (relPath == null) {
            context.composer.consecutiveMistakeCount += 1
            context.composer.pushToolResult(context.composer.sayAndCreateMissingParamError("read_file", "path"), context.block)
            return
        }
        context.composer.consecutiveMistakeCount = 0

        val completeMessage = gson.toJson(sharedMessageProps.copy(content = path))
        val fileService = context.project.service<FileService>()
        val composerConfig = cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration.getInstance()
        val alwaysAllowReadOnly = composerConfig.alwaysAllowReadOnly
        val alwaysAllowReadOnlyOutsideWorkspace = composerConfig.alwaysAllowReadOnlyOutsideWorkspace
        context.composer.showNotificationForApprovalIfAutoApprovalEnabled(
            "CodeRider-Kilo wants to read ${java.io.File(path).name}"
        )
        context.composer.removeLastPartialMessageIfExistsWithType("say", "tool")
        // Approval runs through async on fileService.ioExecuteScope and is awaited. An
        // IllegalStateException counts as a denial, so the method returns without pushing any
        // result.
        val didApprove = try {
            val deferred = fileService.ioExecuteScope.async {
                context.composer.askApproval(context.block, ClineAsk.tool, completeMessage)
            }
            deferred.await()  // suspend until done
        } catch (e: IllegalStateException) {
            false
        }
        if (!didApprove) return

        val startLine = context.getParam("start_line")
        val endLine = context.getParam("end_line")
        // Absent line parameters are passed as null. Present ones go through toInt, so they must
        // be integer text.
        val result = fileService.extractTextFromFile(path, startLine?.toInt(), endLine?.toInt())
        context.composer.pushToolResult(result, context.block)
    }

    /**
     * The text is the model-facing usage guide, and the parameter tags in it match the names that
     * getParam reads above.
     */
    override fun getDescription(context: DescriptionContext): String {
        return """
## read_file
Description: Request to read the contents of a file at the specified path. Use this when you need to examine the contents of an existing file you do not know the contents of, for example to analyze code, review text files, or extract information from configuration files. Automatically extracts raw text from PDF and DOCX files. May not be suitable for other types of binary files, as it returns the raw content as a string.
Parameters:
- path: (required) The path of the file to read (relative to the current working directory ${context.cwd})
- start_line: (optional) Start line. If not provided, it will read all files.
- end_line: (optional) End line. If not provided, it will read all files.
Usage:
<read_file>
<path>File path here</path>
<start_line>Read start line here</start_line>
<end_line>Read end line here</end_line>
</read_file>
""".trimIndent()
    }
}
