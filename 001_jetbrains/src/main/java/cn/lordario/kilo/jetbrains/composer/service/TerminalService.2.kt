package cn.lordario.kilo.jetbrains.composer.service

import cn.lordario.kilo.jetbrains.common.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.terminal.model.TerminalTextBuffer
import java.lang.reflect.Field
import java.lang.reflect.Method
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.jetbrains.plugins.terminal.TerminalUtil
import org.jetbrains.plugins.terminal.arrangement.TerminalWorkingDirectoryManager

val logger = Logger.getInstance("TerminalService")

/**
 * Uses the widget itself or its component when either is a ShellTerminalWidget. Otherwise it reads
 * the text through the reflective path.
 */
fun TerminalWidget.readTerminalText(): String {
    val shellWidget = this as? ShellTerminalWidget
        ?: runCatching { component as? ShellTerminalWidget }.getOrNull()
        ?: return readReWorkedTerminalText()
    return shellWidget.readTerminalText()
}

fun ShellTerminalWidget.readTerminalText(): String {
    // Any failure while reading yields an empty string, not an exception.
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
        // Drops the final newline and trailing blank screen lines.
        sb.toString().trimEnd()
    }.getOrDefault("")
}

/**
 * Tries three internal layouts in order: view.getCurEditor(), then view.getOutputView().editor,
 * then view.widget read as a shell widget. The first one that resolves decides the result.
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

        // A null view throws here and falls into the next handler. That handler then returns ""
        // because it finds no view class.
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
 * Null when shellCommand is null or empty.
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
    val shellWidget = this as? ShellTerminalWidget
        ?: runCatching { component as? ShellTerminalWidget }.getOrNull()

    if (shellWidget != null) {
        return shellWidget.hasRunningCommands()
    }
    return reWorkedIsRunningCommands()
}

private fun TerminalWidget.reWorkedIsRunningCommands(): Boolean {
    try {
        val getSessionM = javaClass.getMethod("getSession").apply {
            isAccessible = true
        }
        val session = getSessionM.invoke(this) ?: return false

        val isClosedM = session::class.java.getMethod("isClosed")
        isClosedM.isAccessible = true
        return isClosedM.invoke(session) as? Boolean ?: false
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
 * Escalates only on failure: first close the connector, then call the session's close(), then send
 * Ctrl-C as input.
 */
fun TerminalWidget.killRunningProcessSafely() {
    try {
        ttyConnector?.close()
    } catch (_: Throwable) {
        try {
            val getSessionM = this::class.java.getMethod("getSession")
            getSessionM.isAccessible = true
            val session = getSessionM.invoke(this)
            // Takes the first public no-arg method named close. If there is none, nothing is
            // closed and Ctrl-C is not sent.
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

private fun appendCleanLine(sb: StringBuilder, rawLine: String) {
    val clean = rawLine.cleanAnsiAndControl()
    sb.append(clean).append('\n')
}

private fun invokeStorage(sb: StringBuilder, buf: TerminalTextBuffer, name: String) {
    runCatching {
        // Prefer public accessor getHistoryLinesStorage()/getScreenLinesStorage()
        val getter = "get" + name.replaceFirstChar { it.uppercase() }
        // "historyLinesStorage" becomes "getHistoryLinesStorage", matched ignoring case among
        // public no-arg methods. If none matches, the declared field of the same name is read. A
        // result that is not a List adds nothing.
        val method: Method? = buf::class.java.methods.firstOrNull { it.name.equals(getter, ignoreCase = true) && it.parameterCount == 0 }
        val list = (method?.let {
            it.isAccessible = true
            it.invoke(buf)
        } ?: run {
            val field = buf::class.java.getDeclaredField(name)
            field.isAccessible = true
            field.get(buf)
        }) as? List<*> ?: return
        list.forEach { lineObj ->
            val text = runCatching {
                // A line without a readable "text" field still appends an empty line. A null
                // element appends the text "null".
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
