package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceItem
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.ListResourcesResult
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class McpHub(private val project: Project) : Disposable {

    internal val logger: Logger = Logger.getInstance(McpHub::class.java)

    private val connections = ConcurrentHashMap<String, McpConnection>()

    enum class Target {
        PROJECT, GLOBAL
    }

    /**
     * Add remote server
     */
    suspend fun addRemoteServer(
        serverName: String,
        serverUrl: String,
        target: Target = Target.PROJECT
    ) {
        try {
            if (!isValidUrl(serverUrl)) {
                throw Exception("Invalid server URL: $serverUrl")
            }

            val configFile = if (target == Target.PROJECT) projectSettingsFile else settingsFile
            val config = loadJsonOrEmpty(configFile)
            var mcpServers = config.getAsJsonObject("mcpServers")
            if (mcpServers == null) {
                mcpServers = JsonObject()
                config.add("mcpServers", mcpServers)
            }

            // A duplicate name throws before anything is written, so the existing entry and file
            // stay unchanged.
            if (mcpServers.has(serverName)) {
                val location = target.name.lowercase()
                throw Exception("An MCP server with the name \"$serverName\" already exists in $location")
            }

            val serverConfig = JsonObject().apply {
                addProperty("transportType", "sse")
                addProperty("url", serverUrl)
                addProperty("disabled", false)
                add("autoApprove", JsonArray())
            }
            mcpServers.add(serverName, serverConfig)

            // 异步写入配置文件
            withContext(Dispatchers.IO) {
                configFile.writeText(config.toString())
            }

            // The refresh runs after the file is written, so it reads the new entry.
            refreshServersDebounced()

            val location = target.name.lowercase()
            notify("Added $serverName MCP server to $location settings")

        } catch (error: Exception) {
            // The error is logged and then rethrown, so callers still receive the original
            // exception.
            logger.error("Failed to add remote MCP server: $serverName", error)
            throw error
        }
    }

    // ==================== URL Validation ====================

    private fun isValidUrl(urlString: String): Boolean {
        return try {
            val url = URI(urlString)
            // Both a scheme and a host are required, so relative paths and scheme-only forms like
            // "mailto:x" are rejected; URI throws on malformed syntax.
            url.scheme != null && url.host != null
        } catch (_: Exception) {
            false
        }
    }

    // ==================== Marketplace Installation ====================

    /**
     * Install MCP from marketplace
     */
    suspend fun installMarketplaceMcp(
        item: MarketplaceItem,
        target: String = "project",
        parameters: Map<String, JsonElement>? = null
    ): String {
        return withContext(Dispatchers.IO) {
            // Any target other than "global", including typos, writes to the project settings
            // file.
            val configFile = if (target == "global") {
                settingsFile
            } else {
                projectSettingsFile
            }

            // item.content must be a JSON array of objects, or asJsonArray and asJsonObject throw.
            item.content.asJsonArray.forEach { content ->
                val contentObj = content.asJsonObject
                val mcpServers = contentObj.getAsJsonObject("mcpServers")

                mcpServers?.entrySet()?.forEach { (mcpName, mcpConfig) ->
                    val config = mcpConfig.asJsonObject

                    // Add to settings
                    val settings = loadJsonOrEmpty(configFile)
                    val mcpServersSettings = settings.getAsJsonObject("mcpServers") ?: JsonObject()
                    // An existing server with the same name is replaced, unlike addRemoteServer,
                    // which rejects duplicates.
                    mcpServersSettings.add(mcpName, config)
                    settings.add("mcpServers", mcpServersSettings)

                    configFile.writeText(settings.toString())
                }
            }

            refreshServersDebounced()

            // The global case returns the absolute settings directory, while the project case
            // returns the relative ".kilocode" path.
            val targetPath = if (target == "global") settingsFile.parent.toString() else ".kilocode"
            notify("MCP server ${item.id} installed to $targetPath/mcp.json")

            targetPath
        }
    }

    /**
     * Remove MCP from marketplace installation
     */
    suspend fun removeMarketplaceMcp(
        item: MarketplaceItem,
        target: String = "project"
    ) {
        withContext(Dispatchers.IO) {
            val configFile = if (target == "global") {
                settingsFile
            } else {
                projectSettingsFile
            }

            item.content.asJsonArray.forEach { content ->
                val contentObj = content.asJsonObject
                val mcpServers = contentObj.getAsJsonObject("mcpServers")

                mcpServers?.entrySet()?.forEach { (mcpName, _) ->
                    // Remove from settings
                    val settings = loadJsonOrEmpty(configFile)
                    val mcpServersSettings = settings.getAsJsonObject("mcpServers") ?: JsonObject()
                    // Removing a name that is not present changes nothing, but the file is still
                    // rewritten.
                    mcpServersSettings.remove(mcpName)
                    settings.add("mcpServers", mcpServersSettings)

                    configFile.writeText(settings.toString())
                }
            }

            refreshServersDebounced()
            notify("Removed MCP server ${item.id} from settings")
        }
    }

    // ==================== Connection Management ====================

    /**
     * Connect to MCP server
     */
    suspend fun connectToServer(name: String, config: JsonObject, disabled: Boolean? = null) {
        // coroutineScope returns only after every child coroutine started in this scope finishes,
        // and a failure in one cancels the others.
        coroutineScope {
            connectToServerBody(name, config, disabled)
        }
    }

    /**
     * Delete connection
     */
    suspend fun deleteConnection(name: String) {
        val connection = connections[name] ?: return

        // The entry is dropped from the map in finally, so it is removed even when closing the
        // transport or client fails.
        try {
            // Close transport
            connection.transport?.close()
            // Close client
            connection.client?.close()
        } catch (error: Throwable) {
            logger.info("Failed to close transport for $name", error)
        } finally {
            connections.remove(name)
        }
    }

    // ==================== Fetch Methods ====================

    /**
     * Fetch resources list
     */
    internal suspend fun fetchResourcesList(serverName: String): List<McpResource> {
        val connection = connections[serverName] ?: return emptyList()

        // Any request failure is logged and yields an empty list, the same result as an unknown
        // server name.
        return try {
            val resources = connection.client?.request<ListResourcesResult>(ListResourcesRequest())
            resources?.resources?.map { resource ->
                McpResource(
                    uri = resource.uri,
                    name = resource.name,
                    mimeType = resource.mimeType,
                    description = resource.description
                )
            } ?: emptyList()
        } catch (error: Throwable) {
            logger.info("Failed to fetch resources for $serverName", error)
            emptyList()
        }
    }

}
