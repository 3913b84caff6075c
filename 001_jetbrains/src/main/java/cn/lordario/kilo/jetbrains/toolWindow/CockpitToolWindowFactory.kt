/*
 * Builds the tool window content for each project and switches it between a login panel and a chat
 * panel, depending on whether the configuration reports that login is needed.
 * createToolWindowContent stores this factory in a top-level variable and the tool window in a
 * per-project map, then calls either needLogin or loginSuccess. Both of those replace all tool
 * window content inside invokeLater, so the swap happens on the UI thread. Chat windows live in
 * the top-level cockpitChatWindows map and login windows in the factory's loginWindows map.
 * syncSettingsToBrowser reloads both from a background coroutine.
 */
package cn.lordario.kilo.jetbrains.toolWindow

import cn.lordario.kilo.jetbrains.CodeRiderPluginStartupActivity
import cn.lordario.kilo.jetbrains.auth.LoginPluginWindow
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.factories.updateCodeRiderStatus
import cn.lordario.kilo.jetbrains.services.CockpitChatWindow
import cn.lordario.kilo.jetbrains.services.CodeRiderStatus
import cn.lordario.kilo.jetbrains.services.initConfiguration
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentFactory
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Assigned only in createToolWindowContent, so it stays null until content has been created for at
 * least one project.
 */
var cockpitToolWindowFactory: CockpitToolWindowFactory? = null

@JvmName("currentCockpitToolWindowFactory")
fun getCockpitToolWindowFactory(): CockpitToolWindowFactory? = cockpitToolWindowFactory

/**
 * In this file, entries are added only by loginSuccess, and none are removed.
 */
val cockpitChatWindows = ConcurrentHashMap<Project, CockpitChatWindow>()

fun getCockpitChatWindow(project: Project): CockpitChatWindow? {
    return cockpitChatWindows[project]
}

@JvmName("getCockpitChatWindowOf")
fun Project.getCockpitChatWindow(): CockpitChatWindow? = getCockpitChatWindow(this)

fun getCockpitChatWindowValues(): Collection<CockpitChatWindow> {
    return cockpitChatWindows.values
}

/**
 * Every block passed to launchInIOScope runs in this single scope on the IO dispatcher.
 */
val ioCoroutineScope = CoroutineScope(Dispatchers.IO)

fun getProjects(): Array<Project> {
    return ProjectManager.getInstance().openProjects
}

/**
 * The open projects.
 */
val projects: Array<Project>
    @JvmName("openProjects") get() = getProjects()

@Suppress("unused")
fun getCurrentProject(): Project? {
    val windowManager = WindowManager.getInstance()
    val focusedWindow = windowManager.mostRecentFocusedWindow
    // Falls back to the first open project when the focused window is not an IdeFrame; the result
    // is null only when no project is open.
    return (focusedWindow as? IdeFrame)?.project
        ?: ProjectManager.getInstance().openProjects.firstOrNull()
}

fun launchInIOScope(block: suspend CoroutineScope.() -> Unit) {
    ioCoroutineScope.launch { block() }
}

fun showToolsWindows(project: Project) {
    val toolWindowManager = ToolWindowManager.getInstance(project)
    val toolWindow = toolWindowManager.getToolWindow("CodeRider-Kilo")
    if (toolWindow != null) {
        // An already visible window is left alone, so activate does not move focus again.
        if (!toolWindow.isVisible) {
            toolWindow.activate(null)
        }
    }
}

fun showLoginWindow() {
    val projects = getProjects()
    // Shows the tool window in every open project, not just the one in use.
    projects.forEach {
        val toolWindowManager = ToolWindowManager.getInstance(it)
        val toolWindow = toolWindowManager.getToolWindow("CodeRider-Kilo")
        if (toolWindow != null) {
            toolWindow.show()
        }
    }
}

class CockpitToolWindowFactory : ToolWindowFactory, DumbAware {

    val toolWindows = ConcurrentHashMap<Project, ToolWindow>()

    /**
     * Declared as var because loginSuccess swaps in a new empty map instead of clearing the
     * existing one.
     */
    var loginWindows = ConcurrentHashMap<Project, LoginPluginWindow>()

    fun getToolWindow(project: Project): ToolWindow? {
        return toolWindows[project]
    }

    private val coroutineScope = CoroutineScope(Dispatchers.Default)

    private fun launchInScope(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch { block() }
    }

    fun syncSettingsToBrowser() {
        launchInScope {
            // These reloads run on the Default dispatcher, off the UI thread.
            loginWindows.values.stream().forEach { it.reload() }
            getCockpitChatWindowValues().stream().forEach { it.reload() }
        }
    }

    private fun createTitleActions(titleActions: MutableList<in AnAction>) {
        // If no action is registered under this id, the title bar gets no actions.
        val actionGroup = ActionManager.getInstance().getAction("coderider-kilo.CockpitChatGroup")
        if (actionGroup != null) {
            titleActions.add(actionGroup)
        }
    }

    override fun createToolWindowContent(proj: Project, toolWindow: ToolWindow) {
        cockpitToolWindowFactory = this
        toolWindows[proj] = toolWindow
        // In the logged-in branch, reload reaches only a chat window created earlier. The new
        // window from loginSuccess is built later, inside invokeLater.
        if (CockpitConfiguration.getInstance().needLogin()) {
            needLogin(proj)
        } else {
            loginSuccess(proj)
            getCockpitChatWindow(proj)?.reload()
        }
        // The listener fires for every tool window shown in the project, which is why it filters
        // by id. While login is needed, it reloads the login windows of all projects.
        proj.messageBus.connect().subscribe(
            ToolWindowManagerListener.TOPIC,
            object : ToolWindowManagerListener {
                override fun toolWindowShown(toolWindow: ToolWindow) {
                    if (toolWindow.id == "CodeRider-Kilo") {
                        invokeLater {
                            if (CockpitConfiguration.getInstance().needLogin()) {
                                loginWindows.values.stream().forEach { it.reload() }
                            }
                        }
                    }
                }
            },
        )
    }

    fun loginSuccess(project: Project) {
        // Login windows are no longer needed once logged in
        loginWindows = ConcurrentHashMap<Project, LoginPluginWindow>()
        // This block runs later on the UI thread, so afterLoginSuccess below is called before the
        // chat window exists.
        invokeLater {
            val cockpitChatWindow = CockpitChatWindow(project)
            cockpitChatWindows[project] = cockpitChatWindow
            val toolWindow = getToolWindow(project)
            toolWindow?.contentManager?.let { contentManager ->
                contentManager.removeAllContents(true)
                val content = ContentFactory.getInstance().createContent(cockpitChatWindow.contentPane, null, false)
                contentManager.addContent(content)
                contentManager.setSelectedContent(content)
                // Focus moves to the chat pane once activation finishes.
                toolWindow.activate({ cockpitChatWindow.contentPane.requestFocusInWindow() }, true)
            }
            initConfiguration()
            if (toolWindow != null) {
                val arrayList = ArrayList<AnAction>()
                createTitleActions(arrayList)
                toolWindow.setTitleActions(arrayList)
            }
            updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
        }
        CodeRiderPluginStartupActivity().afterLoginSuccess(project)
    }

    fun needLogin(project: Project?) {
        project?.let {
            showToolsWindows(it)
            // The window is created here on the calling thread and read back from the map inside
            // invokeLater. If loginSuccess replaces the map in between, no login content is added.
            loginWindows[it] = LoginPluginWindow(project)
            val toolWindow = getToolWindow(it)
            ApplicationManager.getApplication().invokeLater {
                toolWindow?.let {
                    val contentManager = toolWindow.contentManager
                    contentManager.removeAllContents(true)
                    val loginPluginWindow = loginWindows[project]
                    loginPluginWindow?.run {
                        val content = ContentFactory.getInstance().createContent(contentPane, null, false)
                        contentManager.addContent(content)
                        contentManager.setSelectedContent(content)
                        // Clears the title actions that loginSuccess installed.
                        toolWindow.setTitleActions(emptyList())
                    }
                }
            }
        }
        project?.let {
            // Called even when the project has no registered tool window.
            CodeRiderPluginStartupActivity().afterLoginOut(it)
        }
    }
}
