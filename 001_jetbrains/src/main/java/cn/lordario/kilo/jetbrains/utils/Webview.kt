package cn.lordario.kilo.jetbrains.utils

import cn.lordario.kilo.jetbrains.services.CockpitChatPluginService
import cn.lordario.kilo.jetbrains.toolWindow.getCockpitChatWindow
import com.google.gson.Gson
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefBrowser
import java.util.concurrent.ConcurrentHashMap
import javax.swing.UIManager

private val gson = Gson()

/**
 * Pages other than the chat window (settings, login) that should also get the project's messages.
 */
private val projectPages = ConcurrentHashMap<Project, MutableSet<JBCefBrowser>>()

/**
 * Adds a page to the ones sendToWebview(msg, project) reaches. It leaves again when the browser is
 * disposed.
 */
fun registerWebview(project: Project, browser: JBCefBrowser) {
    projectPages.compute(project) { _, pages ->
        (pages ?: ConcurrentHashMap.newKeySet<JBCefBrowser>()).apply { add(browser) }
    }
    Disposer.register(browser, Disposable {
        projectPages.computeIfPresent(project) { _, pages ->
            pages.remove(browser)
            if (pages.isEmpty()) null else pages
        }
    })
}

private fun postMessageScript(msg: Any): String = "window.postMessage(${gson.toJson(msg)}, \"*\");"

/**
 * msg is encoded with Gson, so it may be a data class, a map or a JsonElement.
 */
fun sendToWebview(msg: Any, browser: JBCefBrowser) {
    browser.cefBrowser.executeJavaScript(postMessageScript(msg), "", 0)
}

/**
 * Sends to the project's chat window and to every page registered for the project.
 */
fun sendToWebview(msg: Any, project: Project) {
    val chatWindow = getCockpitChatWindow(project)
    chatWindow?.let {
        project.service<CockpitChatPluginService>().sendToWebview(postMessageScript(msg), it)
    }
    projectPages[project]?.filter { it !== chatWindow?.webView }?.forEach { sendToWebview(msg, it) }
}

/**
 * "dark" or "light", from the brightness of the current look and feel's panel background; also
 * the folder name of the themed icons.
 */
fun getThemeIsDark(): String {
    val background = UIManager.getColor("Panel.background") ?: return "light"
    val brightness = (background.red * 299 + background.green * 587 + background.blue * 114) / 1000
    return if (brightness < 128) "dark" else "light"
}

private fun themeMessage(): Map<String, String> = mapOf("type" to "theme", "theme" to getThemeIsDark())

fun updateTheme(project: Project) = sendToWebview(themeMessage(), project)

fun updateTheme(browser: JBCefBrowser) = sendToWebview(themeMessage(), browser)

fun updateThemeToBrowser(browser: JBCefBrowser) = updateTheme(browser)

fun showInfoBalloon(browser: JBCefBrowser, message: String) =
    showBalloon(browser, message, NotificationType.INFORMATION)

fun showErrorBalloon(browser: JBCefBrowser, message: String) =
    showBalloon(browser, message, NotificationType.ERROR)

/**
 * Shown in the project of the page when the page is registered, otherwise without a project.
 */
private fun showBalloon(browser: JBCefBrowser, message: String, type: NotificationType) {
    val project = projectPages.entries.firstOrNull { browser in it.value }?.key
    NotificationGroupManager.getInstance()
        .getNotificationGroup("CodeRider-Kilo")
        .createNotification(message, type)
        .notify(project)
}
