// Stand-in for the IDE's start: reads META-INF/plugin.xml from the class path and does the IDE's part
// with it (services, listeners, extensions, actions), opens a project folder, runs the post-startup
// activity, shows the tool window through its factory, then takes commands on standard input.
package standin.launcher

import com.intellij.diff.tools.util.DiffDataKeys
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.actions.diff.lst.LocalChangeListDiffRequest
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.StatusBarImpl
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl
import com.intellij.ui.EditorTextField
import com.intellij.ui.jcef.JBCefBrowserBase
import com.intellij.ui.jcef.JBCefJSQuery
import com.sina.weibo.agent.webview.WebViewManager
import kotlinx.coroutines.runBlocking
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/** Plays the IDE for the plug-in described by META-INF/plugin.xml. */
class StandInIde(private val out: (String) -> Unit = ::println) {
    lateinit var project: Project
        private set
    private val toolWindowIds = mutableListOf<String>()
    /** Data the next actions get beyond the project's editor: the commit message box, the diff shown. */
    private val actionData = java.util.concurrent.ConcurrentHashMap<String, Any>()

    private fun say(line: String) = out("[launcher] $line")

    /** Loads a class named in plugin.xml; a class that is not built yet is reported in one line and skipped. */
    private fun load(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (e: Throwable) {
        // A class that cannot be found or linked is only reported and skipped, so the rest of
        // plugin.xml still gets registered; the IDE treats such a class in a plugin descriptor as
        // an error.
        if (e !is ClassNotFoundException && e !is LinkageError) throw e
        say("skipped $name: not built (${e.javaClass.simpleName})")
        null
    }

    private fun create(name: String): Any? = load(name)?.let { cls ->
        try {
            val instanceField = cls.declaredFields.firstOrNull { it.name == "INSTANCE" }
            instanceField?.get(null) ?: cls.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
        } catch (e: Throwable) {
            say("skipped $name: ${e.cause ?: e}")
            null
        }
    }

    private fun Element.children(tag: String): List<Element> {
        val nodes = getElementsByTagName(tag)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    /** Registers what plugin.xml declares and opens [dir] as the project. */
    fun start(dir: File): Project {
        val xml = javaClass.classLoader.getResourceAsStream("META-INF/plugin.xml")
            ?: error("META-INF/plugin.xml is not on the class path")
        val root = xml.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
        val app = ApplicationImpl.getInstance()
        val extensions = root.children("extensions")
        fun ext(tag: String) = extensions.flatMap { it.children(tag) }

        for (e in ext("applicationService")) {
            val impl = load(e.getAttribute("serviceImplementation")) ?: continue
            val iface = e.getAttribute("serviceInterface").takeIf { it.isNotEmpty() }?.let { load(it) } ?: impl
            app.registerService(iface, impl)
        }
        for (e in ext("projectService")) {
            val impl = load(e.getAttribute("serviceImplementation")) ?: continue
            val iface = e.getAttribute("serviceInterface").takeIf { it.isNotEmpty() }?.let { load(it) } ?: impl
            ProjectImpl.registerProjectService(iface, impl)
        }
        for (e in ext("fileEditorProvider")) {
            (create(e.getAttribute("implementation")) as? com.intellij.openapi.fileEditor.FileEditorProvider)
                ?.let { FileEditorManagerImpl.registerFileEditorProvider(it) }
        }
        // Every listener element is subscribed on the application's message bus, including those
        // under projectListeners, because the tag lookup searches all descendants; the IDE
        // subscribes project listeners on each project's own bus instead.
        for (e in root.children("listener")) {
            val topicClass = load(e.getAttribute("topic")) ?: continue
            val listener = create(e.getAttribute("class")) ?: continue
            @Suppress("UNCHECKED_CAST")
            val topic = topicClass.getField("TOPIC").get(null) as com.intellij.util.messages.Topic<Any>
            app.messageBus.connect().subscribe(topic, listener)
        }
        registerActions(root)

        project = ProjectManager.getInstance().openProject(dir.absolutePath)
        say("opened project ${project.basePath}")

        for (e in ext("postStartupActivity")) {
            val activity = create(e.getAttribute("implementation")) as? ProjectActivity ?: continue
            // Each activity runs to completion here, one after another and in plugin.xml order,
            // before the status bar widgets and tool windows are set up; the IDE runs post-startup
            // activities in coroutines after the project has opened and does not block on them.
            runBlocking { activity.execute(project) }
        }
        for (e in ext("statusBarWidgetFactory")) {
            val factory = create(e.getAttribute("implementation")) as? StatusBarWidgetFactory ?: continue
            (WindowManager.getInstance().getStatusBar(project) as StatusBarImpl).addWidget(factory)
        }
        for (e in ext("toolWindow")) {
            val factory = create(e.getAttribute("factoryClass")) as? ToolWindowFactory ?: continue
            val id = e.getAttribute("id")
            val anchor = ToolWindowAnchor.fromText(e.getAttribute("anchor").ifEmpty { "right" })
            (ToolWindowManager.getInstance(project) as ToolWindowManagerImpl).registerToolWindow(id, anchor, factory)
            toolWindowIds.add(id)
        }
        ApplicationImpl.flushEdt()
        // Every tool window declared in plugin.xml is shown at once, whereas the IDE does not open
        // each declared tool window at startup.
        toolWindowIds.forEach { (ToolWindowManager.getInstance(project).getToolWindow(it) as? ToolWindowImpl)?.show() }
        ApplicationImpl.flushEdt()
        return project
    }

    private fun registerActions(root: Element) {
        val manager = ActionManager.getInstance()
        for (actions in root.children("actions")) {
            for (e in actions.children("action")) {
                (create(e.getAttribute("class")) as? AnAction)?.let { manager.registerAction(e.getAttribute("id"), it) }
            }
            for (g in actions.children("group")) {
                // A group is always a plain DefaultActionGroup that holds the already registered
                // actions whose elements sit anywhere inside it. Nested groups are flattened into
                // their actions, and a class attribute, references and separators are ignored. The
                // IDE instead builds the group from its class and keeps its nesting, references
                // and separators.
                val group = DefaultActionGroup()
                g.children("action").forEach { a -> manager.getAction(a.getAttribute("id"))?.let { group.add(it) } }
                manager.registerAction(g.getAttribute("id"), group)
            }
        }
    }

    /** Runs one command line; returns false on `quit`. */
    fun command(line: String): Boolean {
        val parts = line.trim().split(Regex("\\s+"), limit = 2)
        val arg = parts.getOrElse(1) { "" }
        when (parts[0]) {
            "", "#" -> {}
            "quit" -> return false
            "answer" -> Messages.pushAnswer(arg)
            "action" -> runAction(arg)
            "open" -> openFile(arg)
            "select" -> {
                val (path, from, to) = arg.split(Regex("\\s+"))
                val editor = openFile(path) ?: return true
                ApplicationManager.getApplication().invokeAndWait {
                    val doc = editor.document
                    val start = doc.getLineStartOffset(from.toInt() - 1)
                    val end = doc.getLineEndOffset(minOf(to.toInt(), doc.lineCount) - 1)
                    editor.caretModel.moveToOffset(end)
                    editor.selectionModel.setSelection(start, end)
                }
            }
            "text" -> {
                val vf = LocalFileSystem.getInstance().refreshAndFindFileByPath(resolve(arg).path) ?: return true
                out("[editor] ${vf.path}:\n" + FileDocumentManager.getInstance().getDocument(vf)?.text)
            }
            "page" -> {
                val (name, json) = arg.split(Regex("\\s+"), limit = 2)
                // before its first route a page is known by the folder it was loaded from
                val folder = if (name == "settings") "/rules/" else "/webview/"
                val browser = JBCefBrowserBase.findPage(name) ?: JBCefBrowserBase.getLiveBrowsers()
                    .lastOrNull { name in listOf("chat", "login", "settings") && folder in it.url }
                if (browser == null) say("no page $name") else JBCefJSQuery.deliver(browser, json)
            }
            "agent-page" -> if (!WebViewManager.deliver(project, arg)) say("no hosted page proxy took the message")
            "save" -> ApplicationManager.getApplication().saveAll()
            "inlays" -> openFile(arg)?.let { editor ->
                (editor as EditorImpl).allInlays.forEachIndexed { i, inlay -> out("[inlay] ${i + 1} line ${editor.document.getLineNumber(inlay.offset) + 1} ${describe(inlay)}") }
            }
            "click" -> {
                val (path, which) = arg.split(Regex("\\s+"), limit = 2)
                val editor = openFile(path) as? EditorImpl ?: return true
                val inlays = editor.allInlays
                val inlay = which.toIntOrNull()?.let { inlays.getOrNull(it - 1) } ?: inlays.firstOrNull { which in describe(it) }
                if (inlay == null) say("no inlay $which in $path") else ApplicationManager.getApplication().invokeAndWait { editor.clickInlay(inlay) }
            }
            "readonly" -> openFile(arg)?.let { editor ->
                runCatching { editor.virtualFile?.setWritable(false) }
                editor.document.setReadOnly(true)
            }
            "commit" -> actionData[VcsDataKeys.COMMIT_MESSAGE_CONTROL.name] = CommitMessage(object : EditorTextField() {
                override fun setText(text: String?) {
                    if (text != getText()) out("[commit message] ${text ?: ""}")
                    super.setText(text)
                }
            })
            "diff" -> LocalFileSystem.getInstance().refreshAndFindFileByPath(resolve(arg).path)
                ?.let { actionData[DiffDataKeys.DIFF_REQUEST.name] = LocalChangeListDiffRequest(project, it) } ?: say("no file $arg")
            else -> say("unknown command: ${parts[0]}")
        }
        ApplicationImpl.flushEdt()
        return true
    }

    /** An inlay's renderer, by its own description or its class name. */
    private fun describe(inlay: com.intellij.openapi.editor.Inlay<*>): String {
        val renderer: Any = inlay.renderer
        return renderer.toString().takeUnless { it.startsWith(renderer.javaClass.name + "@") } ?: renderer.javaClass.simpleName
    }

    private fun resolve(path: String) = File(path).let { if (it.isAbsolute) it else File(project.basePath, path) }

    private fun openFile(path: String): com.intellij.openapi.editor.Editor? {
        val vf = LocalFileSystem.getInstance().refreshAndFindFileByPath(resolve(path).path)
        if (vf == null) {
            say("no file $path")
            return null
        }
        var editor: com.intellij.openapi.editor.Editor? = null
        ApplicationManager.getApplication().invokeAndWait {
            editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, vf), true)
        }
        return editor
    }

    private fun runAction(id: String) {
        val action = ActionManager.getInstance().getAction(id)
        if (action == null) {
            say("no action $id")
            return
        }
        ApplicationManager.getApplication().invokeAndWait {
            val event = AnActionEvent.createEvent(action, project) { actionData[it] }
            if (!ActionManager.getInstance().tryToExecute(action, event)) say("action $id is disabled here")
        }
    }

    fun stop() {
        ApplicationManager.getApplication().saveAll()
        ProjectManager.getInstance().closeAndDispose(project)
    }
}

object Launcher {
    /** `[--servers [port]] <project-dir>`: starts the stand-in servers if asked, then the IDE on the folder. */
    @JvmStatic
    fun main(args: Array<String>) {
        val rest = args.toMutableList()
        if (rest.firstOrNull() == "--servers") {
            rest.removeAt(0)
            val port = rest.firstOrNull()?.toIntOrNull()?.also { rest.removeAt(0) } ?: 0
            val server = standin.servers.StandInServer()
            server.start(port)
            println("[launcher] stand-in servers at ${server.baseUrl()} (PAT ${standin.servers.StandInServer.DEFAULT_PAT})")
            // the marketplace lists come from the stand-in server too
            System.setProperty("coderider-kilo.marketplace.apiBaseUrl", server.baseUrl())
        }
        val dir = File(rest.singleOrNull() ?: error("usage: Launcher [--servers [port]] <project-dir>"))
        val ide = StandInIde()
        ide.start(dir)
        println("[launcher] ready")
        while (true) {
            val line = readLine() ?: break
            try {
                if (!ide.command(line)) break
            } catch (e: Exception) {
                println("[launcher] $line failed: $e")
            }
        }
        ide.stop()
        ApplicationImpl.getInstance().shutdown(2000)
        System.exit(0)
    }
}
