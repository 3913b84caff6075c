/*
 * Plays the start of a logged-in project once for the whole class and checks what it sets up. This
 * covers the shared login, the usage timer, the workspace paths, selection events, saving of rule
 * files, the tool window and its title actions, the status bar text and the plug-in unload
 * cleaner. Every test shares the one fixture and its project, so state one test leaves behind is
 * seen by the others.
 */
package cn.lordario.kilo.jetbrains.toolWindow

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.constants.pluginWebViewUrl
import cn.lordario.kilo.jetbrains.factories.updateCodeRiderStatus
import cn.lordario.kilo.jetbrains.services.CockpitChatPluginService
import cn.lordario.kilo.jetbrains.services.CodeRiderStatus
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.sina.weibo.agent.core.JtbLoginSync
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import standin.servers.StandInServer
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * The start of a logged-in project as the launcher plays it: the startup activity, the
 * tool window, the status bar widget and the unload cleaner.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StartupTest {
    /**
     * The fixture is built once per class (PER_CLASS) with a Main.kt of three lines, and is closed
     * only after the last test.
     */
    private val f = StandInFixture { File(it, "Main.kt").writeText("fun main() {\n    println(1)\n}\n") }
    private val project = f.ide.project

    @AfterAll
    fun close() = f.close()

    /**
     * Polls every 20 ms for up to 10 s, then throws an AssertionError naming what never happened.
     */
    private fun eventually(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("never: $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun `startup shares the login, starts the timer, adds the hosted-page proxy and sends selections`() {
        // Startup runs asynchronously, so the shared login is waited for rather than read at once.
        eventually("login shared") { JtbLoginSync.requestPayload("cockpit")?.token == StandInServer.DEFAULT_PAT }
        assertEquals("pat", JtbLoginSync.requestPayload("cockpit")?.loginType)
        assertTrue(CoderiderTrackClient.trackTimer!!.isRunning)
        eventually("workspace set") { project.service<CockpitChatPluginService>().workspacePaths?.toList() == listOf(project.basePath) }

        // The "select Main.kt 2 2" command comes out in the event as startLine 1 and endLine 1,
        // one lower.
        f.run("""agent-page {"command":"routed","page":"/chat"}""", "select Main.kt 2 2")
        f.await("""{"global":{"os":""")
        f.await(""""event":"editorSelectionChanged","startLine":1,"endLine":1""")
    }

    @Test
    fun `edits of a rule file are saved before it closes, those of other files are not`() {
        File(f.projectDir, ".coderider/rules").mkdirs()
        for (name in listOf(".coderider/rules/style_auto.md", "notes.md")) {
            File(f.projectDir, name).writeText("old")
            f.run("open $name")
            val file = LocalFileSystem.getInstance().refreshAndFindFileByPath(File(f.projectDir, name).path)!!
            // The document edit and the editor close run together on the EDT, with the edit inside
            // a write action.
            ApplicationManager.getApplication().invokeAndWait {
                ApplicationManager.getApplication().runWriteAction { FileDocumentManager.getInstance().getDocument(file)!!.setText("new") }
                FileEditorManager.getInstance(project).closeFile(file)
            }
        }
        // Only the file under .coderider/rules is written to disk when it closes; notes.md keeps
        // "old".
        assertEquals("new", File(f.projectDir, ".coderider/rules/style_auto.md").readText())
        assertEquals("old", File(f.projectDir, "notes.md").readText())
    }

    @Test
    fun `the tool window shows the chat page with the title actions, the status bar the status`() {
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("CodeRider-Kilo") as ToolWindowImpl
        val chat = getCockpitChatWindow(project)!!
        // The chat window's pane must be the tool window's selected content.
        assertSame(chat.contentPane, toolWindow.contentManager.selectedContent?.component)
        assertEquals(pluginWebViewUrl, chat.webView?.cefBrowser?.url)
        assertEquals(listOf(ActionManager.getInstance().getAction("coderider-kilo.CockpitChatGroup")), toolWindow.titleActions)

        val widget = WindowManager.getInstance().getStatusBar(project).getWidget("coderider-kilo.CockpitWidgetFactory")
        val text = { (widget.presentation as StatusBarWidget.TextPresentation).text }
        assertEquals("CodeRider-Kilo: Ready", text())
        updateCodeRiderStatus(CodeRiderStatus.THINKING)
        // The status widget updates on the EDT, so queued work is flushed before the text is read.
        ApplicationImpl.flushEdt()
        assertEquals("CodeRider-Kilo: Thinking...", text())
        // Puts the status back so later tests in the shared fixture see it as logged in.
        updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
    }

    @Test
    fun `a plug-in unload clears the dismissed notifications`() {
        ComposerConfiguration.getInstance().state.dismissedNotificationIds = mutableListOf("n1")
        // Publishing beforePluginUnload on the application bus runs the unload cleaner
        // synchronously.
        ApplicationManager.getApplication().messageBus.syncPublisher(DynamicPluginListener.TOPIC)
            .beforePluginUnload({ "1.0" }, false)
        assertNull(ComposerConfiguration.getInstance().state.dismissedNotificationIds)
    }

    @Test
    fun `title actions - clean all history starts a new conversation, refresh rebuilds the chat page`() {
        // The id is read before the action so the change can be compared.
        val before = ChatHandler.getConversation(project).conversationId
        val from = f.lines.size
        f.run("action coderider-kilo.CleanAllHistory")
        // Searches only from `from`, so an earlier conversation message cannot match.
        f.await(""""type":"conversation"""", from)
        assertNotEquals(before, ChatHandler.getConversation(project).conversationId)
        val window = getCockpitChatWindow(project)
        f.run("action coderider-kilo.Refresh")
        // Refresh builds a new window object, which is told apart from the old one by identity.
        eventually("a new chat page") { getCockpitChatWindow(project).let { it != null && it !== window } }
    }
}
