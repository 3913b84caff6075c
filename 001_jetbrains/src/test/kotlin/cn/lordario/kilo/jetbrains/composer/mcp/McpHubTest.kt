/*
 * Provides helpers shared with other MCP and tool tests. `everything` locates the MCP server
 * binary, `startEverything` launches it on a free port and waits for the port to accept
 * connections, `agentPage` posts a page message, and `eventually` polls a condition. McpHubTest
 * starts two HTTP servers before its fixture so the project settings can carry their ports, and
 * its first test adds a stdio server through the global file. The ordered second test relies on
 * the servers the first one connected. Checks read the hub's connections and the settings file.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import com.google.gson.JsonParser
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The npm package @modelcontextprotocol/server-everything, which .ci/run installs. */
internal val everything: String by lazy {
    // The MCP_EVERYTHING environment variable overrides a path relative to the working directory;
    // `lazy` defers the existence check until first use, which then fails with the install
    // command.
    File(System.getenv("MCP_EVERYTHING") ?: "../.ci/mcp/node_modules/.bin/mcp-server-everything")
        .also { check(it.exists()) { "MCP server missing: npm install --prefix .ci/mcp @modelcontextprotocol/server-everything" } }
        .absolutePath
}

/** Starts the server in its HTTP mode ("streamableHttp" or "sse") on a free port; returns it and the port. */
internal fun startEverything(mode: String): Pair<Process, Int> {
    // Binding port 0 lets the OS choose an unused port; closing the socket releases it so node can
    // bind it through PORT.
    val port = ServerSocket(0).use { it.localPort }
    // Stderr is merged into stdout and both are discarded, so an unread pipe never fills up.
    val process = ProcessBuilder("node", everything, mode).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).apply { environment()["PORT"] = "$port" }.start()
    // A successful TCP connect means the server is listening; `eventually` gives it the default 30
    // s.
    eventually("$mode server listening") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    return process to port
}

/** Delivers a message of the agent page (the page the composer posts to). */
internal fun StandInFixture.agentPage(json: String) =
    run("page ${ide.project.service<ComposerProvider>().browser!!.pageName} $json")

/**
 * Polls `check` every 50 ms and throws AssertionError("never: what") once the deadline passes. An
 * exception thrown by `check` propagates, which is why callers wrap failing reads in runCatching.
 */
internal fun eventually(what: String, timeoutMs: Long = 30000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("never: $what")
        Thread.sleep(50)
    }
}

/**
 * The MCP hub against the real MCP server: a stdio server in the global settings file (launched
 * through the login shell), a streamable HTTP and an SSE server in the project's.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class McpHubTest {
    /**
     * These start in declaration order before `f`, so `projectFile` can use their ports.
     */
    private val http = startEverything("streamableHttp")
    private val sse = startEverything("sse")
    private val projectFile = """{"mcpServers":{"http":{"url":"http://127.0.0.1:${http.second}/mcp"},"sse":{"url":"http://127.0.0.1:${sse.second}/sse"}}}"""
    /**
     * The project settings are written in the fixture's setup, before the project is opened.
     */
    private val f = StandInFixture { File(it, ".coderider").mkdirs(); File(it, ".coderider/mcp_settings.json").writeText(projectFile) }
    private val hub = f.ide.project.service<McpHub>()
    private val project = File(f.projectDir, ".coderider/mcp_settings.json")

    @AfterAll
    fun close() {
        f.close()
        http.first.destroy()
        sse.first.destroy()
    }

    private fun page(json: String) = f.agentPage(json)
    /**
     * Null when the hub has no connection of that name.
     */
    private fun server(name: String) = hub.connections[name]?.server
    /**
     * Connected means status "connected" and an "echo" tool listed; a missing server yields false.
     */
    private fun connected(name: String) = server(name)?.let { s -> s.status == "connected" && s.tools.orEmpty().any { it.name == "echo" } } == true
    /** The server's entry in the project's settings file; null while the file is being written. */
    private fun projectServer(name: String) =
        runCatching { JsonParser.parseString(project.readText()).asJsonObject["mcpServers"].asJsonObject[name]?.asJsonObject }.getOrNull()

    @Test
    @Order(1)
    fun `servers of both settings files connect over stdio, streamable HTTP and SSE`() {
        // The stdio server goes in the global file, and the refresh makes the hub read both files.
        hub.getSettingsFile().toFile().writeText("""{"mcpServers":{"stdio":{"command":"$everything","args":["stdio"]}}}""")
        page("""{"type":"refreshAllMcpServers"}""")
        eventually("three servers connected with their tools") { listOf("stdio", "http", "sse").all(::connected) }
        // The source shows which settings file each server came from.
        assertEquals(McpScope.global, server("stdio")!!.source)
        assertEquals(McpScope.project, server("sse")!!.source)
        assertTrue(server("http")!!.resources!!.isNotEmpty() && server("http")!!.resourceTemplates!!.isNotEmpty())
        f.await(""""type":"mcpServers"""")

        // What access_mcp_resource calls.
        val uri = server("sse")!!.resources!!.first().uri
        // readResource is a suspend function, so the test blocks on it.
        val text = runBlocking { hub.readResource("sse", uri) }!!.contents.single().text!!
        // The text must contain the URI plus more than 20 further characters, so an empty or
        // echo-only body fails.
        assertTrue(uri in text && text.length > uri.length + 20, text)
    }

    @Test
    @Order(2)
    fun `the agent page manages the servers`() {
        // This message carries toolName as an array, while the alwaysAllow and prompt messages
        // below carry a single string and a source.
        page("""{"type":"toggleToolAutoApprove","serverName":"http","toolName":["echo"],"autoApprove":true}""")
        eventually("autoApprove written") { projectServer("http")?.get("autoApprove")?.toString() == """["echo"]""" }
        page("""{"type":"toggleToolAlwaysAllow","serverName":"http","source":"project","toolName":"echo","alwaysAllow":true}""")
        eventually("always allowed") { projectServer("http")?.get("alwaysAllow")?.toString() == """["echo"]""" }
        page("""{"type":"toggleToolEnabledForPrompt","serverName":"http","source":"project","toolName":"echo","isEnabled":false}""")
        // The prompt flag is checked on the hub's tool list rather than in the file.
        eventually("left out of the prompt") { server("http")?.tools.orEmpty().any { it.name == "echo" && it.enabledForPrompt == false } }

        page("""{"type":"toggleMcpServer","serverName":"sse","source":"project","disabled":true}""")
        // The disabled server stays in hub.connections with `disabled` set, but hub.servers leaves
        // it out.
        eventually("disabled in file and hub") { projectServer("sse")?.get("disabled")?.asBoolean == true && server("sse")!!.disabled }
        assertTrue(hub.servers.none { it.name == "sse" })

        // The old connection object is kept so the restart can be detected by identity.
        val before = hub.connections["http"]
        page("""{"type":"restartMcpServer","text":"http"}""")
        eventually("restarted") { hub.connections["http"] !== before && connected("http") }

        // The remote server reuses the SSE server's URL under the new name "remote", and deleting
        // it must clear both the file entry and the connection.
        page("""{"type":"addRemoteServer","serverName":"remote","serverUrl":"http://127.0.0.1:${sse.second}/sse"}""")
        f.await("""{"type":"addRemoteServerResult","addRemoteServerResult":{"success":true,"serverName":"remote"}}""")
        eventually("remote connected") { connected("remote") }
        page("""{"type":"deleteMcpServer","serverName":"remote","source":"project"}""")
        eventually("remote deleted") { projectServer("remote") == null && hub.connections["remote"] == null }

        page("""{"type":"openMcpProjectSettings","serverName":"sse"}""")
        eventually("settings file opened") { FileEditorManager.getInstance(f.ide.project).openFiles.any { it.path == project.path } }
        // Both awaits below start from this index, so each must match output that follows the two
        // messages.
        val from = f.lines.size
        page("""{"type":"showMcpView"}""")
        page("""{"type":"fetchLatestMcpServersFromHub"}""")
        f.await("""{"type":"action","action":"mcpButtonClicked"}""", from)
        f.await(""""type":"mcpServers"""", from)
    }
}
