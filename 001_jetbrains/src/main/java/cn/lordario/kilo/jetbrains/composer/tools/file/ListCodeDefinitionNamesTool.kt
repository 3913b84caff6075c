/*
 * Lists the top-level code definitions in one project directory for the composer, and asks the
 * user to approve before returning them. doExecute resolves the requested path against the project
 * base and builds a ClineSayTool payload that both the partial and the final messages reuse. While
 * the block is still partial, it only posts a streaming ask with empty content. Once the block is
 * complete, it checks the path, parses definitions with PsiUtils, asks for approval with the full
 * result and then pushes the result. getDescription supplies the prompt text that tells the model
 * how to call the tool.
 */
package cn.lordario.kilo.jetbrains.composer.tools.file

import cn.lordario.kilo.jetbrains.composer.ClineIgnoreController
import cn.lordario.kilo.jetbrains.composer.Composer
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSayTool
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName
import cn.lordario.kilo.jetbrains.composer.util.isPathOutsideWorkspace
import cn.lordario.kilo.jetbrains.composer.util.PsiUtils
import com.google.gson.Gson
import com.intellij.openapi.components.service
import java.nio.file.Paths

class ListCodeDefinitionNamesTool : BaseToolExecutor(ToolName.LIST_CODE_DEFINITION_NAMES) {
    private val gson = Gson()

    override fun getRequiredParameters(): List<String>
        = listOf("path")

    override suspend fun doExecute(context: ToolContext) {
        val relPath = context.getParam("path")

        // Resolve the absolute path based on the working directory
        val workspaceRoot = context.project.basePath ?: ""
        // The path is built before any validation so the partial message can show it even before
        // the parameter arrives. A missing path is rejected later, and only for complete blocks.
        val absolutePath =
            Paths.get(workspaceRoot).resolve(relPath ?: "").normalize().toString()

        val isOutsideWorkspace = isPathOutsideWorkspace(absolutePath, context.project)
        val sharedMessageProps =
            ClineSayTool(
                tool = "listCodeDefinitionNames",
                path = absolutePath,
                isOutsideWorkspace = isOutsideWorkspace
            )
        try {
            if (!context.isPartial) {
                // A null path counts as a mistake and sends the missing-parameter error as the
                // tool result. Partial blocks never reach this check.
                if (relPath == null) {
                    context.composer.consecutiveMistakeCount++
                    context.composer.pushToolResult(
                        context.composer.sayAndCreateMissingParamError(
                            "list_code_definition_names",
                            "path"
                        ),
                        context.block
                    )
                    return
                }

                // A valid call resets the mistake streak that the missing-parameter branch
                // increments.
                context.composer.consecutiveMistakeCount = 0

                // 直接使用本地PSI进行源代码定义分析
                val ignoreController = context.project.service<ClineIgnoreController>()
                val result =
                    PsiUtils.parseSourceCodeForDefinitions(
                        dirPath = absolutePath,
                        ignoreController = ignoreController,
                        project = context.project
                    )

                // The approval message embeds the parsed definitions as content, while the tool
                // result later pushed is the bare result string.
                val completeMessage =
                    gson.toJson(sharedMessageProps.copy(content = result))
                val config = ComposerConfiguration.getInstance()
                val alwaysAllowReadOnly = config.alwaysAllowReadOnly
                val alwaysAllowReadOnlyOutsideWorkspace = config.alwaysAllowReadOnlyOutsideWorkspace
                context.composer.showNotificationForApprovalIfAutoApprovalEnabled(
                    "CodeRider-Kilo wants to view source code definitions in " + Paths.get(absolutePath).fileName
                )
                // Clears any partial tool message left by the partial branch, so the final
                // approval ask takes its place.
                context.composer.removeLastPartialMessageIfExistsWithType("say", "tool")
                val didApprove =
                    context.composer.askApproval(
                        context.block,
                        ClineAsk.tool,
                        completeMessage
                    )
                // If the user declines, this method pushes no result.
                if (!didApprove) {
                    return
                }
                context.composer.pushToolResult(
                    result,
                    context.block
                )
            } else {
                // Partial updates carry empty content and are sent as a partial ask, since
                // definitions are parsed only once the block is complete.
                val partialMessage =
                    gson.toJson(sharedMessageProps.copy(content = ""))
                context.composer.removeLastPartialMessageIfExistsWithType("say", "tool")
                context.composer.ask(ClineAsk.tool, partialMessage, true)
            }
        } catch (e: IllegalStateException) {
            // IllegalStateException ends the tool without reporting an error
            return
        } catch (error: Exception) {
            // Any other exception is reported through the composer with a label for the action,
            // tied to the current block.
            context.composer.handleError("parsing source code definitions", error, context.block)
        }
    }

    /**
     * The cwd interpolated here is the directory the model is told the path is relative to.
     */
    override fun getDescription(context: DescriptionContext): String {
        return """
## list_code_definition_names
Description: Request to list definition names (classes, functions, methods, etc.) used in source code files at the top level of the specified directory. This tool provides insights into the codebase structure and important constructs, encapsulating high-level concepts and relationships that are crucial for understanding the overall architecture.
Parameters:
- path: (required) The path of the directory (relative to the current working directory ${context.cwd}) to list top level source code definitions for.
Usage:
<list_code_definition_names>
<path>Directory path here</path>
</list_code_definition_names>
""".trimIndent()
    }
}
