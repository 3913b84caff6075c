package cn.lordario.kilo.jetbrains.composer.service

import cn.lordario.kilo.jetbrains.composer.Composer
import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.terminal.ui.TerminalWidget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

import org.jetbrains.plugins.terminal.TerminalToolWindowManager

@Service(Service.Level.PROJECT)
class TerminalService(private val project: Project) : Disposable {
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val tabName = "CodeRider-Kilo Terminal "

    /**
     * Weak keys let closed terminal widgets be collected without removing their entries.
     */
    private val utf8Inited = java.util.WeakHashMap<TerminalWidget, Boolean>()

    /**
     * Written from the UI handler while runShell polls from a coroutine, hence a concurrent map
     * keyed by task id.
     */
    private val pendingOpByTask = java.util.concurrent.ConcurrentHashMap<String, TerminalOp>()

    /**
     * Executes a shell command in the IDE's terminal.
     *
     * @param command The command to execute in the user's terminal.
     * @param workingDir The working directory in which to execute the command. Defaults to the project's base path.
     * @return A pair (userRejected, resultMessage).
     */
    suspend fun runShell(
        composer: Composer,
        command: String,
        workingDir: String = project.basePath ?: "."
    ): Pair<Boolean, String> {
        try {
            // A task without an id maps to "", so its tab is named tabName alone. That is the same
            // tab findWidget matches with its default argument.
            val taskId = composer.taskId ?: ""
            val mgr = TerminalToolWindowManager.getInstance(project)
            val widget = withContext(Dispatchers.EDT) {
                findOrCreateWidget(mgr, workingDir, taskId).also {
                    val toolWindow = mgr.toolWindow ?: throw IllegalStateException("Terminal tool window is not available")
                    toolWindow.activate(null)
                    mgr.toolWindow?.apply {
                        activate(null)
                        contentManager.findContent(tabName)?.let {
                            contentManager.setSelectedContent(it, true)
                            // Moves the tab to the first position if it is not there already.
                            if (contentManager.getIndexOfContent(it) > 0) {
                                contentManager.removeContent(it, false)
                                contentManager.addContent(it, 0)
                            }
                        }
                    }
                }
            }
            val os = System.getProperty("os.name").lowercase()
            // On Windows, switch each terminal to UTF-8 only once
            if (os.contains("win") && utf8Inited[widget] != true) {
                runCatching {
                    withContext(Dispatchers.EDT) { widget.sendCommandToExecute("chcp 65001 > nul") }
                    // Give the shell a short time to apply it
                    kotlinx.coroutines.delay(150)
                    // Set only after the command was sent and the wait finished. If either fails,
                    // the next call tries again.
                    utf8Inited[widget] = true
                }
            }

            runCatching {
                composer.ask(ClineAsk.command_output, "", true)
            }
            // Snapshot taken before sending the command, so the output can be diffed against it
            // later.
            val before = withContext(Dispatchers.Default) { readTerminalText(widget) }

            withContext(Dispatchers.EDT) { widget.sendCommandToExecute(command) }

            // Gives the command a second to start before the first running check.
            kotlinx.coroutines.delay(1000)
            // Polling loop. The first pass waits 200 ms and marks that a wait was done. The next
            // pass reads the pending operation. If the command is still running, it waits 100 ms
            // more and resets, so each poll takes about 300 ms. The loop ends only on Continue,
            // Abort, or when the command stops running.
            var finished: TerminalOp? = null
            // Wait for either user ACK (Continue/Abort) or the command to complete.
            while (true) {
                if (finished == null) {
                    kotlinx.coroutines.delay(200)
                    finished = TerminalOp.Continue
                } else {
                    // remove consumes the operation, so a stale Continue or Abort cannot end a
                    // later command of the same task.
                    when (pendingOpByTask.remove(taskId)) {
                        TerminalOp.Continue -> break
                        TerminalOp.Abort -> {
                            withContext(Dispatchers.EDT) { killRunningProcessSafely(widget) }
                            break
                        }
                        null -> if (isCommandRunningSafe(widget)) {
                            kotlinx.coroutines.delay(100)
                            finished = null
                        } else break
                    }
                }
            }
            val after = withContext(Dispatchers.Default) { readTerminalText(widget) }
            // Example: before = [a, b], after = [a, c, d]. Index 1 differs, giving [c], and the
            // tail adds [d], so the result is "c\nd". Lines unchanged at the same index are left
            // out.
            val result = withContext(Dispatchers.Default) {
                val beforeLines = before.lines()
                val afterLines = after.lines()

                // We prioritize the changed after-text: compare aligned by index,
                // and append extra tail lines if after is longer.
                val changed = afterLines.zip(beforeLines)
                    .mapNotNull { (a, b) -> if (a != b) a else null }

                val extra = if (afterLines.size > beforeLines.size)
                    afterLines.drop(beforeLines.size) else emptyList()

                (changed + extra).joinToString("\n")
            }
            runCatching {
                composer.say(ClineSay.command_output, result)
            }
            val stillRunning = isCommandRunningSafe(widget)
            // userRejected is false on both paths. A still-running command is reported as such
            // rather than waited on further.
            return if (!stillRunning) {
                Pair(false, "Command executed." + if (result.isNotEmpty()) "\nOutput:\n$result" else "")
            } else {
                Pair(
                    false,
                    "Command is still running in the user's terminal." +
                            (if (result.isNotEmpty()) "\nHere's the output so far:\n$result" else "") +
                            "\n\nYou will be updated on the terminal status and new output in the future."
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrow to cooperate with coroutine cancellation
            throw e
        } catch (e: Exception) {
            // Errors are returned as a result message with userRejected false instead of being
            // thrown.
            logger.info("runShell failed: $e", e)
            return Pair(false, e.message ?: "Shell execution error")
        }
    }

    /**
     * Returns the terminal tab of the given task, otherwise creates a new terminal tab for it.
     */
    private suspend fun findOrCreateWidget(mgr: TerminalToolWindowManager, dir: String, taskId: String = ""): TerminalWidget =
        withContext(Dispatchers.EDT) {
            // The tab name embeds the task id so findWidget can locate this tab on later calls.
            findWidget(mgr, taskId) ?: mgr.createShellWidget(dir, tabName + taskId, true, true)
        }

    private fun findWidget(mgr: TerminalToolWindowManager, taskId: String = ""): TerminalWidget? {
        val content = mgr.toolWindow?.contentManager?.contents
            ?.firstOrNull { it.displayName == tabName + taskId } ?: return null
        return TerminalToolWindowManager.findWidgetByContent(content)
    }

    override fun dispose() {
        ioScope.cancel()
    }

    private enum class TerminalOp { Continue, Abort }

    /**
     * Handle a user response for terminal operation (continue/abort) coming from UI.
     * On 'abort', attempt to terminate the currently running terminal process.
     */
    fun handleTerminalOperation(operation: String) {
        try {
            val provider = project.service<ComposerProvider>()
            // Without a current task, the operation is dropped.
            val currentTask = provider.getCurrentTask() ?: return
            val taskId = currentTask.taskId
            when (operation.lowercase()) {
                "continue" -> {
                    pendingOpByTask[taskId] = TerminalOp.Continue
                    currentTask.handleWebviewAskResponse("yesButtonClicked")
                }
                "abort" -> {
                    try {
                        val mgr = TerminalToolWindowManager.getInstance(project)
                        val widget = findWidget(mgr, taskId)
                            widget?.let { killRunningProcessSafely(it) }
                    } catch (t: Throwable) {
                        // best-effort, no-op
                    }
                    // Recorded after the kill attempt. runShell sees Abort and kills again on the
                    // EDT.
                    pendingOpByTask[taskId] = TerminalOp.Abort
                    currentTask.handleWebviewAskResponse("noButtonClicked")
                }
                else -> {
                    logger.warn("Unknown terminalOperation: $operation")
                }
            }
        } catch (t: Throwable) {
            logger.warn("handleTerminalOperation error: ${t.message}", t)
        }
    }

    /**
     * Best-effort: try to find the composer terminal widget and return a short summary
     * of its current directory, command and recent output.
     */
    fun gatherTerminalDetails(): String {
        // Any failure yields an empty string.
        return try {
            val mgr = TerminalToolWindowManager.getInstance(project)
            // Uses the default empty task id, so only the tab named tabName alone is matched.
            val widget = findWidget(mgr)
            val sb = StringBuilder()
            if (widget != null) {
                sb.append("\n\n# Actively Running Terminals")
                sb.append("\n##Current directory:  `")
                    .append(currentDirectory(widget) ?: "Unknown").append('`')
                widget.shellCommand?.takeIf { it.isNotEmpty() }?.let { sb.append("\n## Original command: `").append(it).append('`') }

                // Recent output capture: try to read visible text from the terminal widget
                val outputs = readTerminalText(widget)
                sb.append("\n### New Output\n").append(outputs)
            }
            sb.toString()
        } catch (t: Throwable) {
            t.printStackTrace()
            ""
        }
    }

    fun gatherOpenTerminalDetails(): String {
        return try {
            val allWidgets = TerminalToolWindowManager.getInstance(project).toolWindow
                ?.contentManager?.contents
                ?.mapNotNull { TerminalToolWindowManager.findWidgetByContent(it) }
                ?: emptyList()
            // Tabs without a terminal widget are skipped. If none remain, a fixed message is
            // returned.
            if (allWidgets.isEmpty()) return "No open terminal"
            val sb = StringBuilder()
            allWidgets.forEach { widget ->
                sb.append("\n##Current directory:  `")
                    .append(currentDirectory(widget) ?: "Unknown").append('`')
                val outputs = readTerminalText(widget)
                sb.append("\n").append(outputs)
            }
            sb.toString()
        } catch (t: Throwable) {
            t.printStackTrace()
            ""
        }
    }

}
