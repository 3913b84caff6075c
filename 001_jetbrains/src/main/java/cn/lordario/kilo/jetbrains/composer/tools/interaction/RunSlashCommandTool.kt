/*
 * Handles a model request to run a named slash command. While the request is still streaming, it
 * shows a tool ask with closing tags stripped from the parameters. Once the request is complete,
 * it checks the command parameter, looks the name up in BUILT_IN_COMMANDS, and asks the user for
 * approval. After approval it pushes the command's description, hints, arguments and content back
 * as the tool result. The composer's consecutiveMistakeCount goes up when the command is missing
 * and resets once a command name is present.
 */
package cn.lordario.kilo.jetbrains.composer.tools.interaction

import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName
import cn.lordario.kilo.jetbrains.composer.service.FileService
import com.intellij.openapi.components.service

import com.google.gson.Gson

import kotlinx.coroutines.async

/**
 * Declares which parameters the tool requires and accepts, and runs the request in doExecute.
 */
class RunSlashCommandTool : BaseToolExecutor(ToolName.RUN_SLASH_COMMAND) {

    override fun getRequiredParameters(): List<String>
        = listOf("command")

    override fun getOptionalParameters(): List<String>
        = listOf("args")

    override suspend fun doExecute(context: ToolContext) {
        val commandName = context.getParam("command")
        val args = context.getParam("args")

        // Partial requests only update the ask shown to the user and never push a tool result; the
        // tool returns whether or not the ask throws.
        if (context.isPartial) {
            val partialMessage = Gson().toJson(
                mapOf(
                    "tool" to "runSlashCommand",
                    "command" to context.composer.removeClosingTag("command", commandName),
                    "args" to context.composer.removeClosingTag("args", args),
                ),
            )

            // Drops any trailing partial say/tool message before the new ask is issued.
            context.composer.removeLastPartialMessageIfExistsWithType("say", "tool")

            // 部分消息：询问用户是否允许执行此命令
            try {
                context.composer.ask(ClineAsk.tool, partialMessage, context.isPartial)
            } catch (e: Throwable) {
                return
            }
            return
        }

        // 完整消息处理
        if (commandName == null) {
            context.composer.consecutiveMistakeCount++
            context.composer.pushToolResult(
                context.composer.sayAndCreateMissingParamError("run_slash_command", "command"),
                context.block,
            )
            return
        }

        context.composer.consecutiveMistakeCount = 0

        // A project without a base path yields an empty string; getCommand does not read this
        // value.
        val projectPath = context.project.basePath ?: ""
        val command = getCommand(projectPath, commandName)
        if (command == null) {
            // The error lists every built-in key, e.g. "Command 'x' not found. Available commands:
            // init, test".
            val availableCommands = BUILT_IN_COMMANDS.keys
            context.composer.pushToolResult(
                ResponseUtil.toolError("Command '$commandName' not found. Available commands: ${availableCommands.joinToString(", ")}"),
                context.block,
            )
            return
        }

        // 用户消息：显示工具执行信息
        val approvalMessage = Gson().toJson(
            mapOf(
                "tool" to "runSlashCommand",
                "command" to commandName,
                "args" to args,
                "source" to command.source,
                "description" to command.description,
            ),
        )

        context.composer.removeLastPartialMessageIfExistsWithType("say", "tool")

        val didApprove = try {
            // The approval prompt runs in FileService's ioExecuteScope and is awaited here; an
            // IllegalStateException counts as a denial, and other exceptions propagate.
            context.project.service<FileService>().ioExecuteScope.async { context.composer.askApproval(context.block, ClineAsk.tool, approvalMessage) }.await()
        } catch (_: IllegalStateException) {
            false
        }
        // On denial nothing is pushed, so the command content is never returned.
        if (!didApprove) {
            return
        }

        // 完成消息：返回命令内容
        context.composer.pushToolResult(
            buildString {
                append("Command: $commandName").append('\n')
                append("Description: ${command.description}").append('\n')
                // The hint and argument sections appear only when non-null, each with its label on
                // its own line.
                command.argumentHint?.let { append("Arguments hint: ").append('\n').append(it).append('\n') }
                args?.let { append("Provided arguments: ").append('\n').append(it).append('\n') }
                append("Source: ${command.source}").append('\n')
                append('\n')
                append("--- Command content ---").append('\n')
                append('\n')
                // trimIndent removes the blank last line left by the final newline; because
                // "Command:" starts at column zero, no indentation is stripped.
                append(command.content).append('\n')
            }.trimIndent(),
            context.block,
        )
    }

    /**
     * 获取指定名称的命令
     * @param cwd 项目路径
     * @param commandName 命令名称
     */
    private fun getCommand(
        cwd: String,
        commandName: String,
    ): Command? {
        // Only the built-in map is consulted, so cwd has no effect on the lookup.
        return getBuildInCommand(commandName)
    }

    private fun getBuildInCommand(commandName: String): Command? {
        return BUILT_IN_COMMANDS[commandName]
    }

    /**
     * The returned usage text, with its parameters and examples, ends with trailing spaces before
     * the closing quotes.
     */
    override fun getDescription(context: DescriptionContext): String {
        return """## run_slash_command
Description: Execute a slash command to get specific instructions or content. Slash commands are predefined templates that provide detailed guidance for common tasks.

Parameters:
- command: (required) The name of the slash command to execute (e.g., "init", "test", "deploy")
- args: (optional) Additional arguments or context to pass to the command

Usage:
<run_slash_command>
<command>command_name</command>
<args>optional arguments</args>
</run_slash_command>

Examples:

1. Running the init command to analyze a codebase:
<run_slash_command>
<command>init</command>
</run_slash_command>

2. Running a command with additional context:
<run_slash_command>
<command>test</command>
<args>focus on integration tests</args>
</run_slash_command>

The command content will be returned for you to execute or follow as instructions.            """
    }
}
