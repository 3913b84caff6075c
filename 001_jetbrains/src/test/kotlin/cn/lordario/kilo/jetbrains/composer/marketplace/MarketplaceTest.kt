/*
 * Runs one sequential scenario in its own StandInFixture. The system property points the
 * marketplace loader at the fixture's server, and install and remove messages are posted to the
 * agent page. Results are read back from the log lines and from the project's
 * .coderider/mcp_settings.json. Each item is sent back as mpItem exactly as it was serialised from
 * the fetched list. The MCP install is checked in the file, and the mode install is checked in the
 * installed metadata under each scope.
 */
package cn.lordario.kilo.jetbrains.composer.marketplace

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.composer.mcp.agentPage
import com.google.gson.JsonParser
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The marketplace lists of the stand-in server (pointed at by the loader's setting), an MCP
 * server installed into the project settings with its {{KEY}} parameters substituted (a string as
 * text, a number as a literal), then removed; a mode installed to the project, then globally, listed under its scope.
 */
class MarketplaceTest {
    @Test
    fun `marketplace lists, installs with parameters and removes, and lists installed modes by scope`() = StandInFixture().use { f ->
        System.setProperty("coderider-kilo.marketplace.apiBaseUrl", f.server.baseUrl())
        f.agentPage("""{"type":"fetchMarketplaceData"}""")
        val data = f.await(""""type":"marketplaceData"""")
        // A log line carries a prefix that ends in "] ", and the JSON payload follows it.
        val items = JsonParser.parseString(data.substringAfter("] ")).asJsonObject["marketplaceItems"].asJsonArray
        // This order is relied on below: items[0] is the mode and items[1] is the MCP server.
        assertEquals(listOf("standin-reviewer", "standin-everything"), items.map { it.asJsonObject["id"].asString })

        val mcp = items[1].toString()
        val settings = File(f.projectDir, ".coderider/mcp_settings.json")
        f.agentPage("""{"type":"installMarketplaceItem","requestId":"i1","mpItem":$mcp,"mpInstallOptions":{"target":"project","parameters":{"SERVER_URL":"http://localhost:1/mcp","TIMEOUT":5000}}}""")
        f.await(""""type":"marketplaceInstallResult","success":true,"slug":"standin-everything"""")
        val installed = JsonParser.parseString(settings.readText()).asJsonObject["mcpServers"].asJsonObject["standin-everything"]
        assertEquals("""{"type":"streamableHttp","url":"http://localhost:1/mcp","timeout":5000}""", installed.toString())
        // The count is taken before refetching, so only the list sent after the install can match.
        val listed = f.lines.size
        f.agentPage("""{"type":"fetchMarketplaceData"}""")
        f.await(""""project":{"standin-everything":{"type":"mcp"}}""", listed)

        f.agentPage("""{"type":"removeInstalledMarketplaceItem","requestId":"r1","mpItem":$mcp,"mpInstallOptions":{"target":"project"}}""")
        f.await(""""type":"marketplaceRemoveResult"""")
        // The remove result can arrive before the file is rewritten, so the file is polled every
        // 50 ms for up to 10 s.
        val end = System.currentTimeMillis() + 10_000
        while ("standin-everything" in settings.readText() && System.currentTimeMillis() < end) Thread.sleep(50)
        // Whitespace is stripped so that only the content of the file, not its formatting, is
        // compared.
        assertEquals("""{"mcpServers":{}}""", settings.readText().replace(Regex("\\s"), ""))

        // Returns the installed ids per scope, in the order project then global, each joined into
        // one string; a scope with nothing installed gives "".
        fun installedModes(): List<String> {
            val from = f.lines.size
            f.agentPage("""{"type":"fetchMarketplaceData"}""")
            val meta = JsonParser.parseString(f.await(""""type":"marketplaceData"""", from).substringAfter("] ")).asJsonObject["marketplaceInstalledMetadata"].asJsonObject
            return listOf("project", "global").map { meta[it].asJsonObject.keySet().joinToString() }
        }
        val mode = items[0].toString()
        // Each pair gives a target and the expected [project, global] listing. Each install is
        // removed at the end of its round, so the global round starts with nothing left from the
        // project one.
        for ((target, listed) in listOf("project" to listOf("standin-reviewer", ""), "global" to listOf("", "standin-reviewer"))) {
            val from = f.lines.size
            f.agentPage("""{"type":"installMarketplaceItem","requestId":"m-$target","mpItem":$mode,"mpInstallOptions":{"target":"$target"}}""")
            f.await(""""type":"marketplaceInstallResult","success":true,"slug":"standin-reviewer"""", from)
            assertEquals(listed, installedModes())
            val removing = f.lines.size
            f.agentPage("""{"type":"removeInstalledMarketplaceItem","requestId":"n-$target","mpItem":$mode,"mpInstallOptions":{"target":"$target"}}""")
            f.await(""""type":"marketplaceRemoveResult"""", removing)
        }
    }
}
