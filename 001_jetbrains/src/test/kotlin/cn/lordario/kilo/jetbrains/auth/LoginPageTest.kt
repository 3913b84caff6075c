/*
 * Drives the login page of a StandInFixture that starts logged out, by sending JSON page messages
 * through the launcher and waiting for matching printed lines. Each send first records how many
 * lines were printed, and each await searches only from that count on, so replies to earlier
 * messages cannot match. All tests share one fixture and one page and run in their Order numbers.
 * Configuration changes persist between tests, and the PAT login in Order 3 leaves the project
 * logged in.
 */
package cn.lordario.kilo.jetbrains.auth

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.toolWindow.getCockpitChatWindow
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import standin.servers.StandInServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * The login page of a project that is not logged in, played through `page login <json>`: server
 * discovery and public config, page storage, then the PAT login, which must come
 * last.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class LoginPageTest {
    /**
     * loggedIn = false skips writing the hosts, PAT and user fields into the configuration, so the
     * page is routed to /login and needLogin() still holds until the successful login in test 3.
     */
    private val f = StandInFixture(loggedIn = false)
    private val host = f.server.baseUrl()

    init {
        // The page's script says "mounted" when it loads; the route it gets names it "login".
        f.run("""page kilo-coderider {"command":"mounted"}""")
        f.await("""[page login] {"type":"route","page":"/login"}""")
    }

    @AfterAll
    fun close() = f.close()

    /**
     * Returns the line count from before the send, for use as from in f.await.
     */
    private fun page(json: String): Int = f.lines.size.also { f.run("page login $json") }

    @Test
    @Order(1)
    fun `discovery and public config come from the typed host, an empty host is refused`() {
        var from = page("""{"command":"loginDiscoverServers","url":"$host"}""")
        f.await("""[page login] {"server":{"url":"$host"},"type":"loginServerDiscovery"}""", from)
        // The instanceUrl ends in a slash, yet the reply's gitlabHost is the bare host.
        from = page("""{"command":"getPublicConfig","requestId":"7","payload":{"instanceUrl":"$host/"}}""")
        f.await(""""type":"getPublicConfigResponse","payload":{"gitlabHost":"$host","clientId":"","securityStatement":"Stand-in server""", from)
        from = page("""{"command":"getConfigCodeRiderHost","requestId":"8"}""")
        f.await("""{"type":"getConfigCodeRiderHostResponse","payload":{"coderiderHost":"$host"},"requestId":"8"}""", from)

        // An empty instanceUrl gets an error-level message in place of a getPublicConfigResponse.
        from = page("""{"command":"getPublicConfig","requestId":"9","payload":{"instanceUrl":""}}""")
        f.await("""{"level":"error","message":"请检查您的访问网址是否有效: The CodeRider server address is not set."}""", from)
    }

    @Test
    @Order(2)
    fun `the page's storage keeps, returns and removes items`() {
        page("""{"command":"setItem","requestId":"1","payload":{"key":"theme","value":"dark"}}""")
        var from = page("""{"command":"getItem","requestId":"2","payload":{"key":"theme"}}""")
        // setItem is not awaited, so this getItem reply is what shows that the value was stored.
        f.await("""{"type":"getItemResponse","payload":"dark","requestId":"2"}""", from)
        page("""{"command":"removeItem","requestId":"3","payload":{"key":"theme"}}""")
        from = page("""{"command":"getItem","requestId":"4","payload":{"key":"theme"}}""")
        // After removeItem the reply carries no payload key at all.
        f.await("""{"type":"getItemResponse","requestId":"4"}""", from)
    }

    @Test
    @Order(3)
    fun `a PAT login is refused for an unknown PAT or no host, else the chat page replaces the login page`() {
        // Template for String.format: the first %s is the host, the second the token.
        val login = """{"command":"loginViaPAT","coderiderHost":"%s","token":"%s","savePAT":true}"""
        var from = page(login.format(host, "glpat-unknown"))
        f.await("""{"level":"error","message":"请检查您的访问令牌是否有效: 401 Unauthorized: unknown GitLab token"}""", from)
        // An empty host is refused even with the known PAT, and neither refusal logs the project
        // in.
        from = page(login.format("", StandInServer.DEFAULT_PAT))
        f.await("""{"level":"error","message":"请检查您的访问令牌是否有效: The CodeRider server address is not set."}""", from)
        assertTrue(CockpitConfiguration.getInstance().needLogin())

        // The host with a trailing slash is accepted. No reply is awaited; flushEdt runs the
        // queued UI events so that the saved user and PAT, the chat content selected in the tool
        // window and the status bar text can be checked at once.
        page(login.format("$host/", StandInServer.DEFAULT_PAT))
        ApplicationImpl.flushEdt()
        val state = CockpitConfiguration.getInstance().state
        assertEquals(StandInServer.USER_NAME, state.userName)
        assertEquals(StandInServer.DEFAULT_PAT, state.gitlabPAT)
        val toolWindow = ToolWindowManager.getInstance(f.ide.project).getToolWindow("CodeRider-Kilo")!!
        assertSame(getCockpitChatWindow(f.ide.project)!!.contentPane, toolWindow.contentManager.selectedContent?.component)
        val widget = WindowManager.getInstance().getStatusBar(f.ide.project).getWidget("coderider-kilo.CockpitWidgetFactory")
        assertEquals("CodeRider-Kilo: Ready", (widget.presentation as StatusBarWidget.TextPresentation).text)
    }
}
