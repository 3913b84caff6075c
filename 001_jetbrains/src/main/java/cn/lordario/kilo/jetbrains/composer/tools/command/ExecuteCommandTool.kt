/*
 * Handles execute_command tool calls and builds the prompt text that describes the tool. While the
 * call is still streaming, it only shows the partial command. A complete call is checked for a
 * non-blank command, then needs user approval, then runs through the composer's TerminalService.
 * The result is pushed back and a checkpoint is saved. The composer's consecutiveMistakeCount is
 * raised on a missing command and reset to zero on a valid one.
 */
package cn.lordario.kilo.jetbrains.composer.tools.command

import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.service.TerminalService
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName
import cn.lordario.kilo.jetbrains.composer.util.unescapeHtml
import java.util.concurrent.CancellationException

class ExecuteCommandTool : BaseToolExecutor(ToolName.EXECUTE_COMMAND) {
    override fun getRequiredParameters(): List<String> = listOf("command")

    override suspend fun doExecute(context: ToolContext) {
        // The raw parameter is HTML-unescaped before any use and stays null when the parameter is
        // absent.
        val command = context.getParam("command")?.unescapeHtml()

        try {
            if (context.isPartial) {
                // Partial updates are best-effort; any failure is ignored
                runCatching {
                    // An absent command is shown as an empty string, passed through
                    // removeClosingTag, so the partial ask still goes out.
                    val partialCommand = context.composer.removeClosingTag("command", command ?: "")
                    context.composer.ask(ClineAsk.command, partialCommand, partial = true)
                }
                return
            }

            // Null, empty and whitespace-only commands all count as one mistake, and an error
            // result is pushed instead of running anything.
            if (command.isNullOrBlank()) {
                context.composer.consecutiveMistakeCount++
                context.composer.pushToolResult(
                    context.composer.sayAndCreateMissingParamError("execute_command", "command"),
                    context.block
                )
                return
            }

            context.composer.consecutiveMistakeCount = 0
            // The approval prompt shows the unescaped command text, which is exactly what runShell
            // receives below.
            val didApprove = context.composer.askApproval(context.block, ClineAsk.command, command)
            if (!didApprove) {
                // A refused approval leaves without pushing a result, touching the terminal or
                // saving a checkpoint.
                return
            }

            val terminal: TerminalService = context.composer.terminalService
            // runShell returns a pair: whether the user rejected during the run, and the result
            // text.
            val (userRejected, result) = terminal.runShell(context.composer, command)

            if (userRejected) {
                // The result is still pushed after a rejection; only the didRejectTool flag marks
                // it.
                context.composer.didRejectTool = true
            }

            context.composer.pushToolResult(result, context.block)
            // The checkpoint is saved only on this full path, after the result has been pushed.
            context.composer.saveCheckpoint()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, rather than being reported through
            // handleError by the general catch below.
            throw e
        } catch (e: Exception) {
            context.composer.handleError("executing command", e, context.block)
        }
    }

    override fun getDescription(context: DescriptionContext): String {
        val osName = System.getProperty("os.name")
        // Example: an os.name of "Windows 11" adds the PowerShell note, while "Linux" leaves note
        // empty, so the $note line in the template is blank.
        val note = if (osName.startsWith("Windows", ignoreCase = true)) {
            "\nNote for Windows: Commands run under PowerShell. Prefer native PowerShell syntax where possible (e.g., using cmdlets and `\$env:VAR`), and avoid Bash-specific constructs."
        } else {
            ""
        }
        // The current working directory from the DescriptionContext is placed into the description
        // text.
        return """
## execute_command
Description: Request to execute a CLI command on the system. Use this when you need to perform system operations or run specific commands to accomplish any step in the user's task. You must tailor your command to the user's system and provide a clear explanation of what the command does. For command chaining, use the appropriate chaining syntax for the user's shell. Prefer to execute complex CLI commands over creating executable scripts, as they are more flexible and easier to run. Commands will be executed in the current working directory: ${context.cwd}
$note
Parameters:
- command: (required) The CLI command to execute. This should be valid for the current operating system. Ensure the command is properly formatted and does not contain any harmful instructions.
Usage:
<execute_command>
<command>Your command here</command>
</execute_command>

Example: Requesting to execute a command

<execute_command>
<command>npm run dev</command>
</execute_command>
""".trimIndent()
    }
}
