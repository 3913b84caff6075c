package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import com.intellij.openapi.project.ProjectManager
import com.sina.weibo.agent.core.JtbLoginSync
import standin.servers.StandInServer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * PAT login from the hosted page, which resets the hosted plug-in of the other open projects;
 * the login they read back through the registered payload provider (none, then pat); a
 * failed login keeps the working one.
 */
class PatLoginTest {
    @Test
    fun `PAT login from the hosted page resets the other projects, which read the shared login`() = StandInFixture(loggedIn = false).use { f ->
        val other = ProjectManager.getInstance().openProject(Files.createTempDirectory("other").toString())
        val login = """agent-page {"command":"loginViaPAT","coderiderHost":"${f.server.baseUrl()}/","token":"%s","savePAT":true}"""
        assertNull(JtbLoginSync.requestPayload("cockpit"))
        CockpitConfiguration.getInstance().state.gitlabHost = f.server.baseUrl() // found by the server discovery before

        f.run(login.format("glpat-wrong"))
        f.await("""[agent-page] {"command":"error","tip":"请检查您的访问令牌是否有效""")
        f.await("[agent] reset ${other.name} (login: cockpit=none)")

        val from = f.lines.size
        f.run(login.format(StandInServer.DEFAULT_PAT))
        f.await("[agent] reset ${other.name} (login: cockpit=pat)", from)
        val state = CockpitConfiguration.getInstance().state
        assertEquals(StandInServer.USER_ID.toString(), state.userId)
        assertEquals(StandInServer.DEFAULT_PAT, JtbLoginSync.requestPayload("cockpit")?.token)

        val again = f.lines.size
        f.run(login.format("glpat-wrong").replace("\"savePAT\":true", "\"savePAT\":false"))
        f.await("[agent] reset ${other.name} (login: cockpit=pat)", again)
        assertEquals(StandInServer.DEFAULT_PAT, state.gitlabPAT)
    }
}
