/*
 * Runs shell commands for a composer task in an IDE terminal tab named after that task, waits
 * until the command ends or the user picks continue or abort, and reports the terminal text that
 * changed. runShell finds or creates the tab on the EDT and sends the command. It then polls
 * pendingOpByTask, which handleTerminalOperation fills from the UI, together with
 * isCommandRunningSafe. The top-level extensions read terminal text and check or stop running
 * processes, using ShellTerminalWidget APIs first and reflection on other widget classes as
 * fallback. The gather methods build markdown summaries of the tabs.
 */
package cn.lordario.kilo.jetbrains.composer.service

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.Composer
import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.terminal.model.TerminalTextBuffer
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.jetbrains.plugins.terminal.TerminalUtil
import org.jetbrains.plugins.terminal.arrangement.TerminalWorkingDirectoryManager

/**
 * Project-level service, so each project has its own tab map, pending operations and dispose.
 */
@Service(Service.Level.PROJECT)
class TerminalService(private val project: Project) : Disposable {
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Prefix of every composer tab name; the task id is appended, so task "abc" gets the tab
     * "CodeRider-Kilo Terminal abc", and an empty id leaves the prefix with its trailing space.
     * Lookups compare the whole display name exactly.
     */
    private val tabName = "CodeRider-Kilo Terminal "

    /**
     * Weak keys let entries vanish once a widget is garbage collected, so a recreated tab is
     * switched to UTF-8 again.
     */
    private val utf8Inited = java.util.WeakHashMap<TerminalWidget, Boolean>()

    /**
     * One slot per task id: handleTerminalOperation writes it and the runShell wait loop removes
     * it, so a later write before consumption replaces the earlier one.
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
            // Tasks without an id all share the tab named with the bare prefix.
            val taskId = composer.taskId ?: ""
            val mgr = TerminalToolWindowManager.getInstance(project)
            // Tool window and content calls run on the EDT; the widget is then used from the
            // coroutine's own context.
            val widget = withContext(Dispatchers.EDT) {
                findOrCreateWidget(mgr, workingDir, taskId).also {
                    // A missing tool window throws here, and the outer catch turns it into the
                    // returned message.
                    val toolWindow = mgr.toolWindow ?: throw IllegalStateException("Terminal tool window is not available")
                    toolWindow.activate(null)
                    mgr.toolWindow?.apply {
                        activate(null)
                        contentManager.findContent(tabName + taskId)?.let {
                            contentManager.setSelectedContent(it, true)
                            // Moves the task's tab to the first position when it is not already
                            // there.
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
                    utf8Inited[widget] = true
                }
            }

            runCatching {
                // Failures of the UI notification are ignored so the command still runs.
                composer.ask(ClineAsk.command_output, "", true)
            }
            // Snapshot taken before sending the command; the line diff below is computed against
            // it.
            val before = withContext(Dispatchers.Default) { widget.readTerminalText() }

            // Drops any operation left over from an earlier command, so a stale Continue cannot
            // end this wait at once.
            pendingOpByTask.remove(taskId)
            withContext(Dispatchers.EDT) { widget.sendCommandToExecute(command) }

            // Gives the shell time to start the command before the first running check.
            kotlinx.coroutines.delay(1000)
            // finished only toggles between waiting and checking: a null value sleeps 200 ms, then
            // the next pass consumes any user operation or tests whether the command still runs,
            // roughly every 300 ms in total.
            var finished: TerminalOp? = null
            // Wait for either user ACK (Continue/Abort) or the command to complete.
            while (true) {
                if (finished == null) {
                    kotlinx.coroutines.delay(200)
                    finished = TerminalOp.Continue
                } else {
                    // Continue leaves the command running and only stops waiting; Abort stops the
                    // process as well.
                    when (pendingOpByTask.remove(taskId)) {
                        TerminalOp.Continue -> break
                        TerminalOp.Abort -> {
                            withContext(Dispatchers.EDT) { widget.killRunningProcessSafely() }
                            break
                        }
                        // The loop ends by itself only once no command is running in the widget.
                        null -> if (widget.isCommandRunningSafe()) {
                            kotlinx.coroutines.delay(100)
                            finished = null
                        } else break
                    }
                }
            }
            val after = withContext(Dispatchers.Default) { widget.readTerminalText() }
            // Lines are compared by index. For before ["$ ", ""] and after ["$ ls", "a", "b", "$
            // "], the pairs give "$ ls" and "a", the tail adds "b" and "$ ", and the result is "$
            // ls\na\nb\n$ ". An after-line equal to the before-line at the same index is dropped.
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
            // Can still be true after a Continue, which is reported as a command that is still
            // running.
            val stillRunning = widget.isCommandRunningSafe()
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
            logger.info("runShell failed: $e", e)
            // Errors come back as the message with false instead of being thrown to the caller.
            return Pair(false, e.message ?: "Shell execution error")
        }
    }

    /**
     * Returns the terminal tab of the given task, otherwise creates a new terminal tab for it.
     */
    private suspend fun findOrCreateWidget(mgr: TerminalToolWindowManager, dir: String, taskId: String = ""): TerminalWidget =
        withContext(Dispatchers.EDT) {
            // The new tab gets the same name that findWidget looks for, so later calls for this
            // task reuse it.
            findWidget(mgr, taskId) ?: mgr.createShellWidget(dir, tabName + taskId, true, true)
        }

    /**
     * Returns null when there is no tool window or no tab with that exact name; the first matching
     * tab wins.
     */
    private fun findWidget(mgr: TerminalToolWindowManager, taskId: String = ""): TerminalWidget? {
        val content = mgr.toolWindow?.contentManager?.contents
            ?.firstOrNull { it.displayName == tabName + taskId } ?: return null
        return TerminalToolWindowManager.findWidgetByContent(content)
    }

    override fun dispose() {
        ioScope.cancel()
    }

    /**
     * Kinds of user response queued in pendingOpByTask for the waiting runShell call.
     */
    private enum class TerminalOp { Continue, Abort }

    /**
     * Handle a user response for terminal operation (continue/abort) coming from UI.
     * On 'abort', attempt to terminate the currently running terminal process.
     */
    fun handleTerminalOperation(operation: String) {
        // Acts only on the composer provider's current task and returns quietly when there is
        // none; operation names are matched case-insensitively.
        try {
            val provider = project.service<ComposerProvider>()
            val currentTask = provider.getCurrentTask() ?: return
            val taskId = currentTask.taskId
            when (operation.lowercase()) {
                "continue" -> {
                    pendingOpByTask[taskId] = TerminalOp.Continue
                    currentTask.handleWebviewAskResponse("yesButtonClicked")
                }
                "abort" -> {
                    // Stops the process right away, before the wait loop sees Abort and tries
                    // again. A missing tab or a failure here does not stop the operation from
                    // being recorded.
                    try {
                        val mgr = TerminalToolWindowManager.getInstance(project)
                        val widget = findWidget(mgr, taskId)
                            widget?.let { it.killRunningProcessSafely() }
                    } catch (t: Throwable) {
                        // best-effort, no-op
                    }
                    // Recorded after the kill attempt, so the loop's own kill runs on a process
                    // that is already ending.
                    pendingOpByTask[taskId] = TerminalOp.Abort
                    currentTask.handleWebviewAskResponse("noButtonClicked")
                }
                else -> {
                    logger.warn("Unknown terminalOperation: $operation")
                }
            }
        } catch (t: Throwable) {
            // Every failure is only logged; nothing is thrown back to the UI caller.
            logger.warn("handleTerminalOperation error: ${t.message}", t)
        }
    }

    /**
     * Best-effort: try to find the composer terminal widget and return a short summary
     * of its current directory, command and recent output.
     */
    fun gatherTerminalDetails(): String {
        // Yields an empty string when the current task has no tab or when anything throws.
        return try {
            val mgr = TerminalToolWindowManager.getInstance(project)
            // Uses the current task's id, so the tab named for that task is matched.
            val widget = findWidget(mgr, project.service<ComposerProvider>().getCurrentTask()?.taskId ?: "")
            val sb = StringBuilder()
            if (widget != null) {
                sb.append("\n\n# Actively Running Terminals")
                sb.append("\n##Current directory:  `")
                    .append(widget.currentDirectory() ?: "Unknown").append('`')
                // shellCommand is appended as a list, so it appears in the list's toString form
                // such as "[a, b]".
                widget.shellCommand?.takeIf { it.isNotEmpty() }?.let { sb.append("\n## Original command: `").append(it).append('`') }

                // Recent output capture: try to read visible text from the terminal widget
                val outputs = widget.readTerminalText()
                sb.append("\n### New Output\n").append(outputs)
            }
            sb.toString()
        } catch (t: Throwable) {
            t.printStackTrace()
            ""
        }
    }

    /**
     * Covers every tab in the terminal tool window, composer tabs or not, and returns "No open
     * terminal" when there are none or no tool window exists.
     */
    fun gatherOpenTerminalDetails(): String {
        return try {
            val allWidgets = TerminalToolWindowManager.getInstance(project).toolWindow
                ?.contentManager?.contents
                ?.mapNotNull { TerminalToolWindowManager.findWidgetByContent(it) }
                ?: emptyList()
            if (allWidgets.isEmpty()) return "No open terminal"
            val sb = StringBuilder()
            allWidgets.forEach { widget ->
                sb.append("\n##Current directory:  `")
                    .append(widget.currentDirectory() ?: "Unknown").append('`')
                val outputs = widget.readTerminalText()
                sb.append("\n").append(outputs)
            }
            sb.toString()
        } catch (t: Throwable) {
            t.printStackTrace()
            ""
        }
    }

}

/**
 * Top-level logger shared by the service and the extension functions below.
 */
val logger = Logger.getInstance("TerminalService")

/**
 * A ShellTerminalWidget is read directly or through its component; any other widget goes to the
 * reflective reader.
 */
fun TerminalWidget.readTerminalText(): String {
    val shellWidget = this as? ShellTerminalWidget
        ?: runCatching { component as? ShellTerminalWidget }.getOrNull()
        ?: return readReWorkedTerminalText()
    return shellWidget.readTerminalText()
}

/**
 * History lines come before screen lines, each cleaned of escapes and ended with a newline.
 * trimEnd drops trailing blank lines, and any failure yields "".
 */
fun ShellTerminalWidget.readTerminalText(): String {
    return runCatching {
        // Primary path builds from the public history/screen line APIs;
        // reflective storage access is kept as a fallback for other internal layouts.
        val buf = terminalTextBuffer
        val sb = StringBuilder()
        try {
            val history = buf.historyBuffer
            for (i in 0 until history.lineCount) {
                appendCleanLine(sb, history.getLineText(i))
            }
            val screen = buf.screenBuffer
            for (i in 0 until screen.lineCount) {
                appendCleanLine(sb, screen.getLineText(i))
            }
        } catch (_: Throwable) {
            invokeStorage(sb, buf, "historyLinesStorage")
            invokeStorage(sb, buf, "screenLinesStorage")
        }
        sb.toString().trimEnd()
    }.getOrDefault("")
}

/**
 * Tries three private layouts in turn: view.getCurEditor(), then view.getOutputView().editor, then
 * a ShellTerminalWidget held in view.widget. Editor text is returned as is, without ANSI cleaning.
 * The finally block restores the accessibility flags it recorded.
 */
private fun TerminalWidget.readReWorkedTerminalText(): String {
    var viewFA: Pair<Field, Boolean>? = null
    var editorFA: Pair<Field, Boolean>? = null
    var editorGM: Pair<Method, Boolean>? = null
    var widgetFA: Pair<Field, Boolean>? = null
    var view: Any? = null
    try {
        val viewF = javaClass.getDeclaredField("view")
        viewFA = viewF to viewF.isAccessible
        viewF.isAccessible = true
        view = viewF.get(this)

        // If view is null, the exception is caught and the next attempts return "" because they
        // need view.
        val viewClazz = view!!::class.java

        val getCurEditor = viewClazz.getDeclaredMethod("getCurEditor")
        editorGM = getCurEditor to getCurEditor.isAccessible
        getCurEditor.isAccessible = true
        val editor = getCurEditor.invoke(view) as? Editor ?: return ""
        return editor.document.immutableCharSequence.toString()
    } catch (_: Exception) {
        try {
            val viewClazz = view?.javaClass ?: return ""

            val getOutputView = viewClazz.getDeclaredMethod("getOutputView")
            getOutputView.isAccessible = true
            val outputView = getOutputView.invoke(view)
            val editorF = outputView.javaClass.getDeclaredField("editor")
            editorFA = editorF to editorF.isAccessible
            editorF.isAccessible = true
            val editor = editorF.get(outputView) as? Editor ?: return ""
            return editor.document.immutableCharSequence.toString()
        } catch (_: Exception) {
            try {
                val viewClazz = view?.javaClass ?: return ""
                val widgetF = viewClazz.getDeclaredField("widget")
                widgetFA = widgetF to widgetF.isAccessible
                widgetF.isAccessible = true
                val shellWidget = widgetF.get(view!!) as? ShellTerminalWidget ?: return ""
                return shellWidget.readTerminalText()
            } catch (e: Exception) {
                logger.warn(e)
                return ""
            }
        }
    } finally {
        viewFA?.let { (f, accessible) -> f.isAccessible = accessible }
        editorGM?.let { (m, accessible) -> m.isAccessible = accessible }
        widgetFA?.let { (f, accessible) -> f.isAccessible = accessible }
        editorFA?.let { (f, accessible) -> f.isAccessible = accessible }
    }
}

/**
 * Last element of the widget's shellCommand list, or null when there is none.
 */
fun TerminalWidget.getLastCommand(): String? = shellCommand?.lastOrNull()
fun TerminalWidget.currentDirectory(): String? = TerminalWorkingDirectoryManager.getWorkingDirectory(this)

fun String.cleanAnsiAndControl(): String {
    val ansi = "\u001B\\[[;\\d]*m"
    return replace(Regex(ansi), "").replace(Regex("\\p{C}"), "")
}

/**
 * Safe check whether the terminal widget is currently running a command in the foreground.
 * Falls back to reflection and TerminalUtil when no ShellTerminalWidget is available.
 */
fun TerminalWidget.isCommandRunningSafe(): Boolean {
    // Shell widgets answer directly; others use the session and connector checks.
    val shellWidget = this as? ShellTerminalWidget
        ?: runCatching { component as? ShellTerminalWidget }.getOrNull()

    if (shellWidget != null) {
        return shellWidget.hasRunningCommands()
    }
    return reWorkedIsRunningCommands()
}

/**
 * A closed session means nothing is running, and errors in that check are ignored. Otherwise
 * TerminalUtil inspects the tty connector, and a missing connector or an error counts as not
 * running.
 */
private fun TerminalWidget.reWorkedIsRunningCommands(): Boolean {
    try {
        val getSessionM = javaClass.getMethod("getSession").apply {
            isAccessible = true
        }
        val session = getSessionM.invoke(this) ?: return false

        val isClosedM = session::class.java.getMethod("isClosed")
        isClosedM.isAccessible = true
        if (isClosedM.invoke(session) == true) return false
    } catch (_: Exception) {
    }
    try {
        val connector = ttyConnector ?: return false
        return TerminalUtil.hasRunningCommands(connector)
    } catch (e: Exception) {
        logger.warn(e)
    }

    return false
}


/**
 * Escalates only when a step throws: first close the tty connector, then reflectively call a
 * no-argument close on the session, then send Ctrl-C (character 3). All failures are swallowed.
 */
fun TerminalWidget.killRunningProcessSafely() {
    try {
        ttyConnector?.close()
    } catch (_: Throwable) {
        try {
            val getSessionM = this::class.java.getMethod("getSession")
            getSessionM.isAccessible = true
            val session = getSessionM.invoke(this)
            val closeM = session?.javaClass?.methods?.firstOrNull { it.name == "close" && it.parameterCount == 0 }
            if (closeM != null) {
                closeM.isAccessible = true
                closeM.invoke(session)
            }
        } catch (_: Throwable) {
            try {
                val ctrlC = "\u0003"
                sendCommandToExecute(ctrlC)
            } catch (_: Throwable) {
            }
        }
    }
}

/**
 * Every line, even an empty one, adds exactly one newline.
 */
private fun appendCleanLine(sb: StringBuilder, rawLine: String) {
    val clean = rawLine.cleanAnsiAndControl()
    sb.append(clean).append('\n')
}

/**
 * Fallback reader for a named storage of the text buffer. It first looks for a public no-argument
 * getter matched case-insensitively, for example getHistoryLinesStorage, then for a declared field
 * of that name. The value must be a List, or nothing is appended.
 */
private fun invokeStorage(sb: StringBuilder, buf: TerminalTextBuffer, name: String) {
    runCatching {
        // Prefer public accessor getHistoryLinesStorage()/getScreenLinesStorage()
        val getter = "get" + name.replaceFirstChar { it.uppercase() }
        val method: Method? = buf::class.java.methods.firstOrNull { it.name.equals(getter, ignoreCase = true) && it.parameterCount == 0 }
        val list = (method?.let {
            it.isAccessible = true
            it.invoke(buf)
        } ?: run {
            val field = buf::class.java.getDeclaredField(name)
            field.isAccessible = true
            field.get(buf)
        }) as? List<*> ?: return
        // Each entry contributes its text field, or its toString when that field is null. A null
        // entry gives "null", and a failed read gives an empty line.
        list.forEach { lineObj ->
            val text = runCatching {
                lineObj?.let { obj ->
                    val f = obj.javaClass.getDeclaredField("text")
                    f.isAccessible = true
                    f.get(obj)?.toString() ?: obj.toString()
                } ?: "null"
            }.getOrDefault("")
            appendCleanLine(sb, text)
        }
    }
}
