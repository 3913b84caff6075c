/*
 * Points every server at a loopback port that was bound once and then released. Nothing answers
 * there, so each server settles as disconnected while staying in hub.connections. That lets the
 * tests check which servers the hub keeps and when it reconnects, with no live server. Each test
 * rewrites the global and project files before posting refreshAllMcpServers, or saves through the
 * IDE. `settled` waits until the connection keys are exactly the expected names.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.StandInFixture
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * The rules of the MCP settings files, with servers whose address answers nothing (each stays
 * listed, disconnected): global and project merge, the per-scope limit, a broken file reported,
 * config equality deciding a reconnect, reload when a settings file is saved.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class McpSettingsTest {
    private val f = StandInFixture()
    private val hub = f.ide.project.service<McpHub>()
    private val project = File(f.projectDir, ".coderider/mcp_settings.json").also { it.parentFile.mkdirs() }
    /**
     * The socket closes at once, so nothing listens on this port.
     */
    private val dead = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    @AfterAll
    fun close() = f.close()

    /**
     * The name is quoted and each config is inserted as raw JSON, e.g. servers("s" to url("s"))
     * gives {"mcpServers":{"s":{"url":"…/s"}}}.
     */
    private fun servers(vararg entries: Pair<String, String>) =
        entries.joinToString(",", """{"mcpServers":{""", "}}") { (name, config) -> "\"$name\":$config" }

    private fun url(path: String) = """{"url":"$dead/$path"}"""

    private fun settled(vararg names: String) = eventually("${names.toList()} tried") {
        // Waits for the exact key set, so a server that should have been dropped makes this time
        // out.
        hub.connections.keys == names.toSet() && names.all { hub.connections[it]!!.server.status == "disconnected" }
    }

    private fun reload() = f.agentPage("""{"type":"refreshAllMcpServers"}""")

    @Test
    fun `global and project settings merge, project wins, six a scope, a broken file is reported`() {
        hub.getSettingsFile().toFile().writeText(servers("a" to url("a"), "shared" to url("global")))
        // The project lists 7 servers ("shared" plus p1 to p6), and only the first six (shared, p1
        // to p5) are kept; "a" comes from the global file.
        project.writeText(servers("shared" to url("project"), *(1..6).map { "p$it" to url("p$it") }.toTypedArray()))
        reload()
        settled("a", "shared", "p1", "p2", "p3", "p4", "p5")
        // On a name clash the project entry replaces the global one, as its URL shows.
        assertEquals(McpScope.project, hub.connections["shared"]!!.server.source)
        assertTrue("$dead/project" in hub.connections["shared"]!!.server.config)
        f.await("[notification] The project MCP configuration lists 7 servers")

        // Once the global file is unreadable, "a" disappears, "shared" remains only from the
        // project, and the error appears under "global" in mcpConfigErrors.
        hub.getSettingsFile().toFile().writeText("{ broken")
        reload()
        settled("shared", "p1", "p2", "p3", "p4", "p5")
        f.await(""""mcpConfigErrors":{"global":"Failed to parse global MCP config""")
    }

    @Test
    fun `a server reconnects only when its connection settings change`() {
        hub.getSettingsFile().toFile().writeText("""{"mcpServers":{}}""")
        project.writeText(servers("s" to """{"url":"$dead/s","timeout":1000}"""))
        reload()
        settled("s")
        val first = hub.connections["s"]
        // The same url and timeout appear in a different key order, with disabled and autoApprove
        // added. The connection settings are unchanged, so the connection object stays the same.
        project.writeText(servers("s" to """{"timeout":1000,"url":"$dead/s","disabled":true,"autoApprove":["echo"]}"""))
        reload()
        // The changed key order shows that the new text was stored even without a reconnect.
        eventually("new settings kept without reconnecting") { hub.connections["s"]!!.server.config.let { it.indexOf("timeout") < it.indexOf("url") } }
        assertSame(first, hub.connections["s"])
        // A different URL counts as a changed connection setting, so a new connection replaces the
        // old one.
        project.writeText(servers("s" to """{"url":"$dead/other"}"""))
        reload()
        eventually("reconnected") { hub.connections["s"] !== first && "$dead/other" in hub.connections["s"]!!.server.config }
    }

    @Test
    fun `saving a settings file reloads the servers, a broken one is reported`() {
        hub.getSettingsFile().toFile().writeText("""{"mcpServers":{}}""")
        project.writeText(servers("x" to url("x")))
        reload()
        settled("x")
        // The file is edited through its IDE document and saved by the fixture's "save" command;
        // no refresh message is posted.
        val document = FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(project)!!)!!
        document.setText(servers("y" to url("y")))
        f.run("save")
        settled("y")
        // Saving invalid content raises a notification, which the test awaits.
        document.setText("{ broken")
        f.run("save")
        f.await("[notification] Invalid MCP settings format")
    }
}
