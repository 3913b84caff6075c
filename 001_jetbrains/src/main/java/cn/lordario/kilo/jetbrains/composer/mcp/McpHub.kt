/*
 * Loads MCP server definitions from a global settings file under the IDE config directory and a
 * project file under .coderider, merges them, and keeps a name-keyed map of live connections
 * matched to the merged result. Work runs through two debounced shared flows.
 * refreshServersDebounced feeds a collector that runs loadEffectiveMcpSettings and then
 * updateServerConnections. notifyWebviewOfServerChanges feeds a collector that rereads both files
 * and posts the server list to the webview. Methods that edit settings write JSON to disk and then
 * trigger one of these flows, while tool calls and resource reads use the shared connections map,
 * which dispose closes and clears.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ExtensionMessage
import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceItem
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.utils.ioLaunchInScope
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.ListResourceTemplatesRequest
import io.modelcontextprotocol.kotlin.sdk.ListResourceTemplatesResult
import io.modelcontextprotocol.kotlin.sdk.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.ListResourcesResult
import io.modelcontextprotocol.kotlin.sdk.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.ReadResourceResult
import java.net.URI
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Project service that manages MCP server connections and the MCP settings files.
 *
 * SupervisorJob keeps one failed collector or load from cancelling the other coroutines launched
 * in this scope.
 */
@Service(Service.Level.PROJECT)
class McpHub(private val project: Project) : Disposable {
    internal val logger = Logger.getInstance(McpHub::class.java)

    /**
     * Everything launched here runs on the IO dispatcher, including the two flow collectors
     * started in init; dispose cancels this scope, which ends those collectors.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // MCP 服务器数量限制常量
    private val MAX_PER_SCOPE = 6

    // Show limit dialog once per scope
    @Volatile
    private var limitDialogShownProject = false

    /**
     * Reset to false whenever the global file is back within MAX_PER_SCOPE, so the limit
     * notification shows again the next time the limit is exceeded.
     */
    @Volatile
    private var limitDialogShownGlobal = false

    @Volatile
    private var limitDialogShownOfficial = false

    @Volatile
    private var refreshInProgress = false

    // Debounce delay in milliseconds
    private val debounceDelayMs = 100L

    // Events to trigger config reload and webview update
    private val configRefreshEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
    )
    /**
     * Both flows use a one-slot buffer with DROP_OLDEST, so emit never suspends and a burst of
     * emits leaves at most one pending signal; debounce in init then turns the burst into a single
     * run.
     */
    private val webviewUpdateEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
    )

    /**
     * Resolved by getProjectSettingsFile to <basePath>/.coderider/mcp_settings.json.
     */
    private val PROJECT_SETTINGS_FILE_NAME = "mcp_settings.json"

    // Hash of the configured CodeRider server host
    private val CODERIDER_URL_HASH =
        CockpitConfiguration.getInstance().state.coderiderServerHost.hashCode().toString()

    /**
     * Resolved by getSettingsFile inside the coderider-composer directory under the IDE config
     * path.
     */
    internal val GLOBAL_SETTINGS_FILE_NAME = "coderider_mcp_settings.json"

    /**
     * Keyed by the server name used in mcpServers, so a project entry and a global entry with the
     * same name share one slot; a concurrent map because coroutines on the IO pool and dispose all
     * touch it.
     */
    val connections = ConcurrentHashMap<String, McpConnection>()
    /**
     * disableHtmlEscaping keeps characters such as < and = literal in serialized output; used by
     * validateMcpSettingsFile and readResource.
     */
    internal val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    /**
     * Set to true while updateServerConnections or restartConnection is running and set back to
     * false when it ends; it is a status flag only and does not block other calls.
     */
    @Volatile
    var isConnecting = false

    /**
     * Falls back to "server-use-only" when the stored mode is null.
     */
    val mode: String
        get() = ComposerConfiguration.getInstance().state.mcpMode
            ?: "server-use-only"

    /**
     * The file listener is subscribed before the first load. initialize calls the perform methods
     * directly instead of emitting, so startup does not wait for the debounce delay.
     */
    init {
        // Start the debounced flows
        scope.launch {
            // debounce restarts its 100 ms timer on each emit: emits at 0, 50 and 90 ms give one
            // reload about 190 ms after the first.
            configRefreshEvents
                .debounce(debounceDelayMs)
                .collect { performDebouncedConfigReload() }
        }
        scope.launch {
            webviewUpdateEvents
                .debounce(debounceDelayMs)
                .collect { performNotifyWebviewOfServerChanges() }
        }

        // Initial setup
        ioLaunchInScope {
            watchMcpSettingsFile()
            initialize()
        }
    }

    /**
     * 根据 JSON 配置推断 MCP 传输类型
     * - 有 command 字段：stdio
     * - 有 url 字段：sse
     * - 无上述字段：默认 stdio
     */
    private fun inferTransportType(config: JsonObject): String {
        // command is checked first, so a config with both command and url counts as stdio;
        // runCatching turns any exception from has into false.
        return when {
            runCatching { config.has("command") }.getOrDefault(false) -> "stdio"
            runCatching { config.has("url") }.getOrDefault(false) -> "sse"
            else -> "stdio"
        }
    }

    /**
     * Loads connections before posting the first server list, so the webview sees the connections
     * just created.
     */
    private suspend fun initialize() {
        // Initial config load
        performDebouncedConfigReload()

        // Initial webview notification
        performNotifyWebviewOfServerChanges()
    }

    /**
     * Only enabled servers, in the concurrent map's iteration order rather than the order they
     * appear in the settings files.
     */
    val servers: List<McpServer> get() {
        return connections.values
            .filter { !it.server.disabled }
            .map { it.server }
    }

    /**
     * Reconciles connections with the merged configs. Names that are gone are closed and removed.
     * Every other entry is normalized into validatedConfig and compared with the stored config.
     * The connection is recreated only when the JSON differs; otherwise the stored config and the
     * disabled flag are updated in place.
     */
    private suspend fun updateServerConnections(serverConfigs: Map<String, JsonObject>) {
        withContext(Dispatchers.IO) {
            isConnecting = true

            // Remove connections not in new config
            val currentNames = connections.keys.toSet()
            // Names present in both sets are not removed here, even if their entry is later
            // skipped as unrecognized.
            val newNames = serverConfigs.keys.toSet()

            coroutineScope {
                // Remove deleted servers
                currentNames.subtract(newNames).forEach { name ->
                    deleteConnection(name)
                }

                // Add or update servers
                for ((name, config) in serverConfigs) {
                    // Each server has its own try, so one bad entry is logged and the loop moves
                    // on to the rest.
                    try {
                        // Validate and prepare server config
                        val validatedConfig = if (config.has("command")) {
                            // Stdio transport
                            JsonObject().apply {
                                // Added before the copy, so a "type" key in the user's config
                                // replaces this value. The "scope" key added by
                                // loadEffectiveMcpSettings is also copied, so moving a server
                                // between files changes the compared config and forces a
                                // reconnect.
                                addProperty("type", "stdio")
                                // disabled and autoApprove are left out so that toggling them does
                                // not change the compared config or force a reconnect; disabled is
                                // passed to createConnection separately.
                                config.entrySet().forEach { (key, value) ->
                                    if (key == "disabled" || key == "autoApprove") return@forEach
                                    add(key, value)
                                }
                            }
                        } else if (config.has("url")) {
                            // SSE or Streamable HTTP transport
                            val urlString = config.get("url")?.asString ?: ""
                            val isEventStreamUrl = urlString.contains("/sse") || urlString.contains("/events")
                            JsonObject().apply {
                                addProperty("type", if (isEventStreamUrl) "sse" else "streamableHttp")
                                config.entrySet().forEach { (key, value) ->
                                    if (key == "disabled" || key == "autoApprove") return@forEach
                                    add(key, value)
                                }
                            }
                        } else {
                            // Entries with neither command nor url are skipped; an existing
                            // connection under that name stays because its name is still in
                            // newNames.
                            logger.warn("Unrecognized server config for '$name': $config")
                            continue
                        }

                        // Check if connection needs to be recreated
                        val existingConnection = connections[name]
                        if (existingConnection != null) {
                            // Compares against server.config, which is the validated JSON string
                            // kept from the last run that updated or created this entry.
                            val needsRecreation = !areConfigsEqual(
                                existingConnection.server.config,
                                validatedConfig.toString()
                            )

                            if (needsRecreation) {
                                deleteConnection(name)
                                // A missing "disabled" key means enabled.
                                createConnection(name, validatedConfig, config.get("disabled")?.asBoolean ?: false)
                            } else {
                                // The config is equal as JSON but may differ in key order or
                                // spacing, so the new string is stored without reconnecting.
                                existingConnection.server.config = validatedConfig.toString()
                                existingConnection.server.disabled = config.get("disabled")?.asBoolean ?: false
                            }
                        } else {
                            createConnection(name, validatedConfig, config.get("disabled")?.asBoolean ?: false)
                        }
                    } catch (e: Exception) {
                        // The error is recorded only if a connection under this name exists; for a
                        // new server that failed before being added, only the log remains.
                        logger.error("Failed to create connection for $name", e)
                        connections[name]?.server?.error = e.message
                    }
                }
            }

            // Cleared after every entry has been processed, then a debounced webview update is
            // requested.
            isConnecting = false
            // Notify webview of updated server states
            notifyWebviewOfServerChanges()
        }
    }

    /**
     * Compares two config strings as JSON trees, so key order and spacing do not count as a change.
     */
    private fun areConfigsEqual(a: String, b: String): Boolean =
        runCatching { JsonParser.parseString(a) == JsonParser.parseString(b) }.getOrDefault(a == b)

    private suspend fun createConnection(name: String, config: JsonObject, disabled: Boolean) {
        connectToServer(name, config, disabled)
    }

  /**
   * Shape that validateMcpSettingsFile hands to Gson: server name mapped to its raw JSON object.
   */
  data class McpSettings(val mcpServers: Map<String, JsonObject>)

    /**
     * Chooses between the project file and the global file in addRemoteServer.
     */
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
            // See isValidUrl: the URL needs both a scheme and a host.
            if (!isValidUrl(serverUrl)) {
                throw Exception("Invalid server URL: $serverUrl")
            }

            val configFile = if (target == Target.PROJECT) getProjectSettingsFile() else getSettingsFile()
            // A missing file is treated as empty text, which starts a fresh root object.
            val existingText = if (Files.exists(configFile)) withContext(Dispatchers.IO) { Files.readString(configFile) } else ""
            // Non-object JSON makes asJsonObject throw; the catch below logs the error and
            // rethrows it.
            val config = if (existingText.isBlank()) JsonObject() else JsonParser.parseString(existingText).asJsonObject
            // If mcpServers exists but is not an object, the Gson cast throws and the add fails.
            var mcpServers = config.getAsJsonObject("mcpServers")
            if (mcpServers == null) {
                mcpServers = JsonObject()
                config.add("mcpServers", mcpServers)
            }

            // Names are checked only within the target file; the same name in the other scope is
            // accepted and later shown as a duplicate placeholder.
            if (mcpServers.has(serverName)) {
                val location = target.name.lowercase()
                throw Exception("An MCP server with the name \"$serverName\" already exists in $location")
            }

            val serverConfig = JsonObject().apply {
                // updateServerConnections picks "type" from the URL text, not from this key, and
                // copies transportType through unchanged.
                addProperty("transportType", "sse")
                addProperty("url", serverUrl)
                addProperty("disabled", false)
                add("autoApprove", JsonArray())
            }
            mcpServers.add(serverName, serverConfig)

            // 异步写入配置文件
            withContext(Dispatchers.IO) {
                // The whole parsed root is written back, so other entries and top-level keys are
                // kept; JsonElement.toString writes compact JSON, not pretty-printed.
                configFile.writeText(config.toString())
            }

            // The reload goes through the debounced flow, so the new server connects after the
            // debounce delay, not before this method returns.
            refreshServersDebounced()

            val location = target.name.lowercase()
            notify("Added $serverName MCP server to $location settings")

        } catch (error: Exception) {
            logger.error("Failed to add remote MCP server: $serverName", error)
            throw error
        }
    }

    // ==================== URL Validation ====================

    private fun isValidUrl(urlString: String): Boolean {
        return try {
            val url = URI(urlString)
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
        // The path is both notified and returned; an exception from the installer skips the
        // notification and propagates.
        return withContext(Dispatchers.IO) {
            // Returns the settings file written, which the caller opens in the editor.
            val targetPath = McpHubInstallMarketplaceMcp(item, parameters, target, this@McpHub)()
            notify("MCP server ${item.id} installed to $targetPath")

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
        // The notification is posted once removeMarketplaceMcpServer returns; an exception from it
        // skips the notification and propagates.
        withContext(Dispatchers.IO) {
            removeMarketplaceMcpServer(item, target)
            notify("Removed MCP server ${item.id} from settings")
        }
    }

    // ==================== Connection Management ====================

    /**
     * Connect to MCP server
     */
    suspend fun connectToServer(name: String, config: JsonObject, disabled: Boolean? = null) {
        // coroutineScope returns only after coroutines started inside it finish, and a failure in
        // any of them is rethrown to the caller.
        coroutineScope {
            connectToServerBody(name, config, disabled)
        }
    }

    /**
     * Delete connection
     */
    suspend fun deleteConnection(name: String) {
        // Unknown names do nothing. The transport is closed before the client; if closing the
        // transport throws, the client close is skipped, but finally still removes the entry.
        val connection = connections[name] ?: return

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
        // A missing connection or a null client gives an empty list; request errors are logged at
        // info level and also give an empty list.
        val connection = connections[serverName] ?: return emptyList()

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

    // 获取资源模板列表
    internal suspend fun fetchResourceTemplatesList(serverName: String): List<McpResourceTemplate> {
        try {
            val connection = connections[serverName] ?: return emptyList()
            // cursor = null asks for the first page; any cursor in the result is not followed.
            val response = connection.client?.request<ListResourceTemplatesResult>(ListResourceTemplatesRequest(cursor = null))
            return response?.resourceTemplates?.map { template ->
                McpResourceTemplate(
                    uriTemplate = template.uriTemplate,
                    name = template.name,
                    description = template.description,
                    mimeType = template.mimeType
                )
            } ?: emptyList()
        } catch (e: Throwable) {
            logger.info("Failed to fetch resource templates for $serverName", e)
            return emptyList()
        }
    }

    /**
     * Errors accumulate, one per line: existing "A" plus "B" gives "A\nB". restartConnection sets
     * the error to "", so the next append gives "\nB". The server is also marked disabled and
     * disconnected.
     */
    internal fun appendErrorMessage(connection: McpConnection, error: String) {
        val newError = connection.server.error?.let { "$it\n$error" } ?: error
        connection.server.error = newError
        connection.server.switchDisabled = true
        connection.server.disabled = true
        connection.server.status = "disconnected"
    }



    /**
     * Reconnects with the stored validated config, not by rereading the settings file. On failure
     * the flag is reset and the error is rethrown without a webview update.
     */
    suspend fun restartConnection(name: String)  {
        // Get existing connection and update its status
        val connection = connections[name] ?: return
        isConnecting = true
        connection.server.status = "connecting"
        connection.server.error = ""
        // Remember the disabled state before the connection is removed
        val disabled = connection.server.disabled

        // deleteConnection removes the entry from the map, but the local connection object is
        // still readable, which is how its config is recovered below.
        try {
            // Close the existing connection
            deleteConnection(name)

            // Parse the stored config and reconnect
            val config = JsonParser.parseString(connection.server.config).asJsonObject
            connectToServer(name, config, disabled)
            logger.info("Successfully restarted MCP server: $name")
        } catch (error: Exception) {
            logger.error("Failed to restart connection for $name", error)
            isConnecting = false
            throw error
        }

        notifyWebviewOfServerChanges()
        isConnecting = false
    }

    // 启动刷新服务器的方法，使用防抖动机制
    suspend fun refreshServersDebounced(serverName: String? = null) {
        // 发射到 configRefreshEvents，用于触发配置重载
        configRefreshEvents.emit(Unit)
    }

    /**
     * The catch keeps the debounced collector in init alive; an exception escaping collect would
     * end that collection for good.
     */
    internal suspend fun performDebouncedConfigReload() {
        try {
            // 加载合并后的设置
            val mergedConfigs = loadEffectiveMcpSettings()

            // 调用服务器连接更新
            updateServerConnections(mergedConfigs)

        } catch (error: Throwable) {
            error.printStackTrace()
            logger.error(error.message)
        }
    }

    /**
     * Never suspends, because of the flow's buffer and DROP_OLDEST policy, so any method can call
     * it freely.
     */
    suspend fun notifyWebviewOfServerChanges() {
        // 发射到 webviewUpdateEvents，用于通知Webview更新
        webviewUpdateEvents.emit(Unit)
    }

    /**
     * Builds the list from the settings files, not from the connections map: the keys decide which
     * servers appear and in what order, and live connections supply their state. Names defined in
     * both scopes also get a placeholder for the losing scope.
     */
    internal suspend fun performNotifyWebviewOfServerChanges() {
        // Per-scope config errors
        val errorsPerScope = mutableMapOf<McpScope, MutableList<String>>(
            McpScope.project to mutableListOf(),
            McpScope.global to mutableListOf(),
            McpScope.official to mutableListOf(),
        )
        try {
            // Read server keys from the global and project settings files
            val globalFile = getSettingsFile()
            // Returns up to MAX_PER_SCOPE keys in file order, whether the file had more, and the
            // full count: a file with 8 servers gives 6 keys, true and 8.
            val (globalKeys, globalExceeded, globalTotal) = safeReadKeys(errorsPerScope, globalFile, McpScope.global, "global")

            val projectLocal = getProjectSettingsFile()
            val (projectKeys, projectExceeded, projectTotal) = safeReadKeys(errorsPerScope, projectLocal, McpScope.project, "project")

            // One-time dialog if any scope exceeds the limit
            if (projectExceeded) {
                // Posts a notification at most once while the count stays over the limit; the else
                // branch re-arms it.
                showLimitDialogOnce(McpScope.project, projectTotal)
            } else {
                limitDialogShownProject = false
            }
            if (globalExceeded) {
                showLimitDialogOnce(McpScope.global, globalTotal)
            } else {
                limitDialogShownGlobal = false
            }

            // Insertion-ordered map from server name to the scopes that define it.
            val occurrences = linkedMapOf<String, MutableSet<McpScope>>()
            // Local helper: records each name together with the scope it came from.
            fun addOcc(keys: Collection<String>, scope: McpScope) {
                for (k in keys) occurrences.getOrPut(k) { mutableSetOf() }.add(scope)
            }
            addOcc(projectKeys, McpScope.project)
            addOcc(globalKeys, McpScope.global)

            // Only project and global keys are recorded, so official never takes part here.
            // Example: "git" in both files gives the duplicate set {git}.
            val duplicateNames = occurrences.filterValues { it.size > 1 }.keys

            // Project keys first, then global keys not already listed, so each name appears once.
            val compositeKeys = mutableListOf<String>().apply {
                addAll(projectKeys)
                addAll(globalKeys.filterNot { it in projectKeys })
            }

            // Live servers grouped by the scope stored on each server.
            val liveByScopeAndName = connections.values
                .map { it.server }
                .groupBy { it.source }

            // putIfAbsent in project, global, official order keeps the project server when two
            // live servers share a name.
            val liveByName = buildMap<String, McpServer> {
                for (scope in listOf(McpScope.project, McpScope.global, McpScope.official)) {
                    liveByScopeAndName[scope]?.forEach { putIfAbsent(it.name, it) }
                }
            }

            // Build placeholders for duplicates (scopes that lost due to priority)
            val duplicatePlaceholders = duplicateNames.flatMap { name ->
                val scopes = occurrences[name]?.toList() ?: emptyList()
                // Winner priority: project > global > official
                val winner = when {
                    // For "git" in both files, project wins and one placeholder with source global
                    // is built.
                    scopes.contains(McpScope.project) -> McpScope.project
                    scopes.contains(McpScope.global) -> McpScope.global
                    else -> McpScope.official
                }
                // Placeholders are disabled and have no config, so the webview shows why the
                // losing definition is inactive.
                scopes.filter { it != winner }.map { loserScope ->
                    McpServer(
                        name = name,
                        config = "",
                        status = "disconnected",
                        error = "Duplicate definition of \"$name\" overridden by higher scope ($winner)",
                        tools = emptyList(),
                        resources = emptyList(),
                        resourceTemplates = emptyList(),
                        disabled = true,
                        source = loserScope,
                    )
                }
            }

            // Live entries for the combined keys, project keys first
            val finalList = compositeKeys.mapNotNull { liveByName[it] }
            // Keys with no live connection are dropped. sortedBy is stable, so servers from the
            // same source keep their composite order.
            val servers = (finalList + duplicatePlaceholders).sortedBy { it.source }
            val hasErrors = errorsPerScope.any { it.value.isNotEmpty() }
            // Only global and project errors are sent; the official list is created but never
            // filled here.
            val configErrors = if (hasErrors) {
                McpConfigErrors(
                    global = errorsPerScope[McpScope.global].orEmpty().joinToString("\n") { it },
                    project = errorsPerScope[McpScope.project].orEmpty().joinToString("\n") { it },
                )
            } else null

            // One message carries both the server list and any per-scope parse errors, or null
            // when there were none.
            project.getService(ComposerProvider::class.java)
                .postMessageToWebview(ExtensionMessage(type = ExtensionMessage.Type.mcpServers, mcpServers = servers, mcpConfigErrors = configErrors))
        } catch (e: Exception) {
            // On failure nothing is posted and the webview keeps its last list.
            logger.info("Failed to build webview update payload", e)
        }
    }

    /**
     * Call a tool on a connected MCP server.
     */
    suspend fun callTool(serverName: String, toolName: String, jsonArguments: kotlinx.serialization.json.JsonObject?): McpToolCallResponse {
        // Fails for unknown or disabled servers before any request is sent.
        val conn = connections[serverName]
            ?: throw IllegalStateException("No connection found for server: $serverName. Please make sure to use MCP servers available under 'Connected MCP Servers'.")

        if (conn.server.disabled) {
            throw IllegalStateException("Server \"$serverName\" is disabled and cannot be used")
        }

        if (jsonArguments == null) {
            // Null arguments return an error result without calling the server.
            return McpToolCallResponse(_meta = null, content = emptyList(), isError = true)
        }

        val client = conn.client
        // A null client gives empty content with isError null, not a thrown exception.
        val toolResponse = client?.request<CallToolResult>(
            CallToolRequest(
                name = toolName,
                arguments = jsonArguments,
            )
        )

        return McpToolCallResponse(
            _meta = null,
            content = toolResponse?.content ?: emptyList(),
            isError = toolResponse?.isError
        )
    }

    /**
     * Read a resource from an MCP server
     */
    suspend fun readResource(serverName: String, uri: String): McpResourceResponse? {
        // Same missing and disabled checks as callTool.
        val connection = connections[serverName]
            ?: throw IllegalStateException("No connection found for server: $serverName")

        if (connection.server.disabled) {
            throw IllegalStateException("Server \"$serverName\" is disabled")
        }

        val response = connection.client?.request<ReadResourceResult>(
            ReadResourceRequest(uri),
        )

        val contents = response?.contents ?: ""
        // The whole contents list is serialized by Gson into one text entry under the requested
        // uri, not split per item.
        return McpResourceResponse(
            null,
            listOf(
                McpResourceResponse.McpResourceContent(
                    uri = uri,
                    text = gson.toJson(contents),
                ),
            ),
        )
    }

    /**
     * Toggle the disabled state of an MCP server
     */
    suspend fun toggleServerDisabled(serverName: String, disabled: Boolean, scope: String) {
        // Writes the flag to the file for the given scope, then updates the in-memory flag without
        // reconnecting.
        try {
            // Determine file path based on scope
            val settingsPath = getSettingsFile()
            val projectSettingsPath = getProjectSettingsFile()

            // Update server state in appropriate settings file
            val targetPath = when (scope) {
                "project" -> projectSettingsPath
                "global" -> settingsPath
                else -> settingsPath
            }

            // Any scope other than "project" writes to the global file.
            updateMcpServerConfigFile(targetPath, serverName, disabled)

            // Update server connection
            connections[serverName]?.server?.disabled = disabled

            notifyWebviewOfServerChanges()
        } catch (error: Exception) {
            logger.error("Failed to update server disabled state", error)
            throw error
        }
    }

    /**
     * Update MCP server configuration file
     */
    private suspend fun updateMcpServerConfigFile(
        configPath: Path,
        serverName: String,
        disabled: Boolean,
    ): Unit = withContext(Dispatchers.IO) {
        // Moves the file write onto the IO dispatcher.
        writeMcpServerConfig(configPath, serverName, disabled)
    }

    /**
     * Update autoApprove settings for a server
     */
    private suspend fun updateAutoApproveInFile(
        configPath: Path,
        serverName: String,
        toolNames: List<String>,
        shouldAllow: Boolean,
    ): Unit = withContext(Dispatchers.IO) {
        // Moves the autoApprove write onto the IO dispatcher.
        writeAutoApprove(configPath, serverName, toolNames, shouldAllow)
    }

    /**
     * 通知 JetBrains IDE 文件已变更。
     *
     * 两步策略：
     * 1. (pooled thread) 在非 EDT 线程执行 VFS 查找并刷新。
     * 2. (EDT) VFS 刷新后，若文件已加载到编辑器中则重载文档。
     */
    internal fun notifyJetBrainsFileChanged(path: Path) {
        // The VFS lookup and refresh run off the EDT; only the document reload is sent back to the
        // EDT.
        ApplicationManager.getApplication().executeOnPooledThread {
            // 非 EDT：刷新 VFS，拿到 VirtualFile 后先标记脏再刷新
            val vFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
            if (vFile != null) {
                // Synchronous, non-recursive refresh of this one file, so it has finished before
                // the reload is queued with invokeLater.
                VfsUtil.markDirtyAndRefresh(false, false, false, vFile)
                // EDT 异步：VFS 刷新完成后执行文档重载
                ApplicationManager.getApplication().invokeLater {
                    val document = FileDocumentManager.getInstance().getDocument(vFile)
                    if (document != null) {
                        FileDocumentManager.getInstance().reloadFromDisk(document)
                    }
                }
            } else {
                // 文件不存在或不在 VFS 中，触发异步刷新
                VirtualFileManager.getInstance().asyncRefresh(null)
            }
        }
    }

    /**
     * Remove a server from a file
     */
    suspend fun removeServerFromFile(path: Path, serverName: String): Boolean {
        // Returns the writer's result; deleteServer treats false as "name not found".
        return withContext(Dispatchers.IO) {
            removeServerEntryFromFile(path, serverName)
        }
    }

    /**
     * Toggle autoApprove state for tools
     */
    suspend fun toggleToolAutoApprove(serverName: String, toolNames: List<String>, shouldAllow: Boolean) {
        // Checks both files on the IO dispatcher and picks the file that holds the server.
        try {
            val globalSettingsPath = getSettingsFile()
            val projectSettingsPath = getProjectSettingsFile()

            val existsInGlobal = withContext(Dispatchers.IO) {
                hasServerInGlobalFile(globalSettingsPath, serverName)
            }

            val existsInProject = withContext(Dispatchers.IO) {
                hasServerInProjectFile(projectSettingsPath, serverName)
            }

            // Update the autoApprove settings
            // Prioritize project settings over global settings if both exist
            when {
                // Project wins when both files define the server; if neither does, the write goes
                // to the global file.
                existsInProject -> {
                    updateAutoApproveInFile(projectSettingsPath, serverName, toolNames, shouldAllow)
                }
                existsInGlobal -> {
                    updateAutoApproveInFile(globalSettingsPath, serverName, toolNames, shouldAllow)
                }
                else -> {
                    updateAutoApproveInFile(globalSettingsPath, serverName, toolNames, shouldAllow)
                }
            }

            // Update the tools list to reflect the change
            connections[serverName]?.server?.tools = fetchToolsList(serverName)
            // Tools are fetched again first so their alwaysAllow flags match the file just
            // written.
            notifyWebviewOfServerChanges()
        } catch (error: Exception) {
            logger.error("Failed to update autoApprove settings", error)
            throw error
        }
    }

    /**
     * Delete a server
     */
    suspend fun deleteServer(serverName: String, scope: String) {
        // Any scope other than "project" removes the entry from the global file.
        try {
            val globalPath = getSettingsFile()
            val projectPath = getProjectSettingsFile()

            val removed = when (scope) {
                "project" -> removeServerFromFile(projectPath, serverName)
                else -> removeServerFromFile(globalPath, serverName)
            }

            // A missing entry only produces a warning and a notification; the connection is still
            // closed and a reload still runs.
            if (!removed) {
                logger.warn("$serverName not found in MCP configuration for scope: $scope")
                // The message is formatted with the server name and the scope, in that order.
                val message = getMessage("mcp.server.delete.notfound")
                notify(String.format(message, serverName, scope))
            }

            // Remove from connections
            deleteConnection(serverName)

            // Notify change
            refreshServersDebounced()

        } catch (e: Exception) {
            logger.error("Failed to delete MCP server", e)
            throw e
        }
    }

    /**
     * Toggle tool enabled for prompt
     */
    suspend fun toggleToolEnabledForPrompt(
        serverName: String,
        source: String,
        toolName: String,
        listName: String,
        isEnabled: Boolean
    ) {
        // Inverts the flag: disabling a tool adds it to listName, enabling it removes it.
        try {
            // A disabled tool is added to the list, an enabled one is removed from it
            updateServerToolList(serverName, source, toolName, listName, !isEnabled)
        } catch (error: Exception) {
            logger.error("Failed to update settings for tool $toolName", error)
            throw error
        }
    }

    /**
     * Update server tool lists
     */
    private suspend fun updateServerToolList(
        serverName: String,
        source: String,
        toolName: String,
        listName: String,
        addTool: Boolean
    ) {
        // A project source needs an existing project file; a global source creates the global file
        // if it is missing. Any other source throws.
        val targetPath = if (source == "project") {
            val projectPath = getProjectMcpSettingsFilePath()
                ?: throw Exception("Project MCP configuration file not found")
            Path.of(projectPath)
        } else if (source == "global") {
            Path.of(getMcpSettingsFilePath())
        } else {
            throw Exception("Unknown source: $source")
        }

        withContext(Dispatchers.IO) {
                // Resolves to the overload that takes a Path, not to this method; note that
                // listName comes before toolName there.
                updateServerToolList(targetPath, serverName, listName, toolName, addTool)
        }

        // Makes an open editor on the settings file show the new content.
        notifyJetBrainsFileChanged(targetPath)

        // Update local state if connected
        val connection = connections[serverName]
        if (connection != null) {
            // Refetched only for a live connection, so alwaysAllow and enabledForPrompt match the
            // file.
            connection.server.tools = fetchToolsList(serverName)
        }
        notifyWebviewOfServerChanges()
    }

    /**
     * Toggle tool always allow
     */
    suspend fun toggleToolAlwaysAllow(
        serverName: String,
        source: String,
        toolName: String,
        shouldAllow: Boolean
    ) {
        try {
            // shouldAllow true adds the tool to "alwaysAllow"; false removes it.
            updateServerToolList(serverName, source, toolName, "alwaysAllow", shouldAllow)
        } catch (error: Exception) {
            logger.error("Failed to toggle always allow for tool \"$toolName\" on server \"$serverName\" with source \"$source\"", error)
            throw error
        }
    }

    /**
     Get the list of mcp tools (internal method)
     */
    suspend fun fetchToolsList(serverName: String): List<McpTool> {
        // Only connected servers return tools. The live tool list is combined with flags read from
        // the server's settings file: alwaysAllow ["a"] and disabledTools ["b"] over tools a, b
        // and c give a always allowed, b disabled for prompts, and c with defaults.
        try {
            val connection = connections[serverName] ?: return emptyList()
            if (connection.server.status != "connected") {
                return emptyList()
            }

            // 通过 listTools 获取最新的工具列表
            val toolsResult = connection.client?.listTools()

            // Defaults that stay in force if reading the file fails: nothing always allowed and
            // everything enabled.
            var alwaysAllowConfig: List<String> = emptyList()
            var disabledToolsConfig: List<String> = emptyList()

            // 获取工具名称列表和配置
            val source = connection.server.source
            // Servers from any scope other than project, official included, read the global file.
            val actualSource = when (source) {
                McpScope.project -> "project"
                else -> "global"
            }

            try {
                // 读取配置文件获取 alwaysAllow 和 disabledTools 配置
                val configPath = if (actualSource == "project") {
                    // No project file means no flags are read, and the defaults apply.
                    getProjectMcpSettingsFilePath()?.let { Path.of(it) }
                } else {
                    Path.of(getMcpSettingsFilePath())
                }

                if (configPath != null) {
                    val content = withContext(Dispatchers.IO) {
                        readToolsConfig(configPath)
                    }

                    val root = com.google.gson.JsonParser.parseString(content).asJsonObject
                    val mcpServers = root.getAsJsonObject("mcpServers")
                    val serverObj = mcpServers?.getAsJsonObject(serverName)

                    if (serverObj != null) {
                        // 解析 alwaysAllow 或 autoApprove 配置，并捕获解析异常避免数据格式不规范引发的崩溃
                        val alwaysAllowArray = when {
                            // alwaysAllow is used when it is an array; autoApprove is read only
                            // when it is not.
                            serverObj.has("alwaysAllow") && serverObj.get("alwaysAllow").isJsonArray ->
                                serverObj.getAsJsonArray("alwaysAllow")
                            serverObj.has("autoApprove") && serverObj.get("autoApprove").isJsonArray ->
                                serverObj.getAsJsonArray("autoApprove")
                            else -> null
                        }
                        // Entries that are not strings are dropped, not thrown.
                        alwaysAllowConfig = alwaysAllowArray?.mapNotNull {
                            runCatching { it.asString }.getOrNull()
                        } ?: emptyList()

                        // 解析 disabledTools 配置
                        val disabledArray = when {
                            serverObj.has("disabledTools") && serverObj.get("disabledTools").isJsonArray ->
                                serverObj.getAsJsonArray("disabledTools")
                            else -> null
                        }
                        disabledToolsConfig = disabledArray?.mapNotNull {
                            runCatching { it.asString }.getOrNull()
                        } ?: emptyList()
                    }
                }
            } catch (e: Exception) {
                // 如果读取配置失败，记录日志但继续处理
                logger.info("Failed to read tool configuration for $serverName: ${e.message}")
            }

            // 使用传输层实时获取的 tools 列表，并结合本地读取的配置信息合并出新的工具列表
            val tools = toolsResult?.tools ?: return emptyList()

            // Tools that do not appear in either list keep the defaults.
            return tools.map { tool ->
                val toolName = tool.name
                val toolDescription = tool.description ?: ""

                McpTool(
                    name = toolName,
                    description = toolDescription,
                    inputSchema = tool.inputSchema,
                    alwaysAllow = alwaysAllowConfig.contains(toolName),
                    enabledForPrompt = !disabledToolsConfig.contains(toolName)
                )
            }
        } catch (e: Exception) {
            logger.error("Failed to fetch tools for $serverName", e)
            return emptyList()
        }
    }

    /**
     * The settings result is discarded; the call ensures the global file exists, and any failure
     * is ignored.
     */
    suspend fun sendLatestMcpServers() {
        // 在 notifyWebviewOfServerChanges 之前重新加载有效的 MCP 设置，失败时忽略
        runCatching {
            loadEffectiveMcpSettings()
        }

        notifyWebviewOfServerChanges()
    }

    /**
     * Returns the global settings file path and ensures its parent directory exists.
     */
    fun getSettingsFile(): Path {
        // The directory is created on every call; mkdirs' result is not checked.
        val dir = Paths.get(PathManager.getConfigPath(), "coderider-composer")
        dir.toFile().mkdirs()
        return dir.resolve(GLOBAL_SETTINGS_FILE_NAME)
    }
    
    /**
     * Initializes global settings when needed and returns the global file path.
     */
    suspend fun getMcpSettingsFilePath(): String {
        // Writes an empty settings file the first time and returns the path as a string.
        val file = getSettingsFile()
        if (Files.notExists(file)) {
            withContext(Dispatchers.IO) { writeEmptyMcpSettings(file) }
        }
        return file.toString()
    }

    /**
     * Returns project-level MCP settings file path: <project>/.coderider/<fileName>.
     */
    fun getProjectSettingsFile(): Path {
        // error throws IllegalStateException when the project has no base path.
        val basePath = project.basePath
            ?: error("Project basePath is null; cannot resolve .coderider/$PROJECT_SETTINGS_FILE_NAME")
        val dir = Paths.get(basePath, ".coderider")
        // Reading the path also creates the .coderider directory.
        Files.createDirectories(dir)
        return dir.resolve(PROJECT_SETTINGS_FILE_NAME)
    }

    /**
     * Returns project MCP settings file path unless it is known not to exist.
     */
    suspend fun getProjectMcpSettingsFilePath(): String? {
        // Null when the file does not exist.
        val file = getProjectSettingsFile()
        return if (Files.notExists(file)) null else file.toString()
    }

    /**
     * Ensures project MCP settings file exists and returns its path.
     */
    suspend fun createProjectMcpSettingsFile(): String {
        // Writes initial project settings only if the file is missing, so an existing file is
        // never overwritten.
        val file = getProjectSettingsFile()
        if (Files.notExists(file)) {
            withContext(Dispatchers.IO) { ProjectMcpSettingsWriter(file).writeSettings() }
        }
        return file.toString()
    }

    /**
     * Loads JSON from disk, or returns an object with an empty "mcpServers" entry if that fails.
     */
    suspend fun loadJsonOrEmpty(path: Path): JsonObject = runCatching {
        // Any failure, whether a missing file, bad JSON or a non-object root, gives
        // {"mcpServers":{}}.
        JsonParser.parseString(withContext(Dispatchers.IO) { McpHubLoadJsonOrEmptyText(path)() }).asJsonObject
    }.getOrElse { JsonObject().apply { add("mcpServers", JsonObject()) } }

    /**
     * Merges the two files, keeping at most MAX_PER_SCOPE names from each in file order. Example:
     * global g1 to g8 and project p1 and g2 keep g1 to g6, then p1. g2 holds the project's object
     * but stays at its global position, because replacing a key in a linked map keeps its
     * position.
     */
    private suspend fun loadEffectiveMcpSettings(): Map<String, JsonObject> {
        // Ensure global file exists; project file may be absent.
        getMcpSettingsFilePath()
        val localAbsolutePath = getProjectMcpSettingsFilePath()
        val hasLocal = localAbsolutePath != null
        val globalRoot = loadJsonOrEmpty(getSettingsFile()).let { root ->
            if (!root.has("mcpServers")) root.add("mcpServers", JsonObject())
            root
        }
        val localRoot = if (hasLocal) {
            loadJsonOrEmpty(getProjectSettingsFile()).let { root ->
                if (!root.has("mcpServers")) root.add("mcpServers", JsonObject())
                root
            }
        } else {
            null
        }

        val gServers = globalRoot.getAsJsonObject("mcpServers")
        val lServers = localRoot?.getAsJsonObject("mcpServers")

        // Global entries come first; project entries with the same name replace them.
        val globalOrdered = readKeysInOrder(getSettingsFile())
        // The project file is read only when getProjectMcpSettingsFilePath found it.
        val localOrderedRaw = readKeysInOrder(
            if (hasLocal) getProjectSettingsFile() else null
        )
        val localOrdered = localOrderedRaw

        // Limits are applied per file before merging, so up to twelve names can remain.
        val globalSelected = globalOrdered.take(MAX_PER_SCOPE).toSet()
        val localSelected = localOrdered.take(MAX_PER_SCOPE).toSet()

        val result = linkedMapOf<String, JsonObject>()
        globalOrdered.forEach { name ->
            if (name in globalSelected && gServers.has(name)) {
                // deepCopy leaves the parsed file object untouched when the scope tag is added.
                result[name] = gServers.getAsJsonObject(name).deepCopy().also { it.addProperty("scope", "global") }
            }
        }
        if (hasLocal && lServers != null) {
            localOrdered.forEach { name ->
                if (name in localSelected && lServers.has(name)) {
                    // Replaces any global entry with the same name, tagged as project.
                    result[name] = lServers.getAsJsonObject(name).deepCopy().also { it.addProperty("scope", "project") }
                }
            }
        }
        return result
    }

    /**
     * Cancelling the scope stops both collectors first; a separate scope closes the connections
     * because this one is already cancelled.
     */
    override fun dispose() {
        // Cancel the coroutine scope to stop any running coroutines
        scope.cancel()

        // Close all connections
        val toClose = connections.values.toList()
        // The snapshot keeps the connections reachable after the map is cleared below, while they
        // close in the background.
        CoroutineScope(Dispatchers.IO).launch {
            toClose.forEach {
                // Each connection has its own runCatching, so one failure does not stop the rest;
                // a transport that fails to close skips closing its client.
                runCatching {
                    it.transport?.close()
                    it.client?.close()
                }.onFailure { exception ->
                    logger.error(exception)
                }
            }
        }
        connections.clear()
    }

    /**
     * Throws JsonSyntaxException for malformed text, a non-object root, or a missing or non-object
     * mcpServers. Only mcpServers is kept: {"mcpServers":{"a":{...}},"x":1} gives a map holding
     * just "a".
     */
    fun validateMcpSettingsFile(fileContent: String): McpSettings {
        val jsonObject = JsonParser.parseString(fileContent)
        if (!jsonObject.isJsonObject) {
            throw JsonSyntaxException("Invalid MCP settings schema")
        }
        val jsonObjectMd = jsonObject.asJsonObject
        if (jsonObjectMd.has("mcpServers") && jsonObjectMd["mcpServers"].isJsonObject) {
            val jsonObject = JsonObject()
            jsonObject.add("mcpServers", jsonObjectMd.getAsJsonObject("mcpServers").deepCopy())
            return gson.fromJson(jsonObject, McpSettings::class.java)
        } else {
            throw JsonSyntaxException("Invalid MCP settings schema")
        }
    }

    suspend fun watchMcpSettingsFile() {
        // Subscribes McpHubSettingsFileListener on this project's message bus for document events.
        project.messageBus.connect()
            .subscribe(FileDocumentManagerListener.TOPIC, McpHubSettingsFileListener(this))
    }

    /**
     * An information balloon in the "MCP Notifications" group, tied to this project.
     */
    fun notify(message:String){
        NotificationGroupManager.getInstance()
            .getNotificationGroup("MCP Notifications")
            .createNotification(message, NotificationType.INFORMATION)
            .notify(project)
    }

    /**
     * Creates the servers directory on the IO dispatcher and returns its path.
     */
    private suspend fun ensureMcpServersDirectoryExists(): String {
        return withContext(Dispatchers.IO) {
            createMcpServersDirectory()
        }
    }

    /**
     * Declared nullable, but returns the non-null path from ensureMcpServersDirectoryExists.
     */
    suspend fun getMcpServersPath(): String? {
        return ensureMcpServersDirectoryExists()
    }

    /**
     * Opens MCP settings file in JetBrains editor
     *
     * @param projectLevel Whether to open project-level or global MCP settings
     * @param serverName Server whose entry the caret is placed on, if found
     */
    suspend fun openMcpSettings(projectLevel: Boolean = false, serverName: String? = null) {
        // Get the file path based on the level
        var settingsPath = if (projectLevel) {
            // Try to get existing project-level settings
            getProjectMcpSettingsFilePath() ?: createProjectMcpSettingsFile()
        } else {
            // Global settings
            getMcpSettingsFilePath()
        }

        // Get the virtual file
        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(settingsPath)
        // Covers a path that the VFS cannot find even after a refresh.
        if (virtualFile == null) {
            notify("Cannot open MCP settings file: $settingsPath")
            return
        }

        // Any read error leaves the caret at the top of the file.
        val targetLine: Int? = try {
            if (serverName.isNullOrBlank()) null else {
                val content = withContext(Dispatchers.IO) { Files.readString(Paths.get(settingsPath)) }
                val lines = content.lines()
                // Matches the quoted name on the first line that contains it, as a key or as a
                // value: "git" matches "\"git\"" but not "\"github\"".
                val searchToken = "\"$serverName\""
                val idx = lines.indexOfFirst { it.contains(searchToken) }
                if (idx >= 0) idx else null
            }
        } catch (_: Exception) { null }

        // Open the file in the editor
        ApplicationManager.getApplication().invokeLater {
            if (targetLine != null) {
                // lines() indices are zero-based, as OpenFileDescriptor expects, so idx is used as
                // is.
                OpenFileDescriptor(project, virtualFile, targetLine, 0).navigate(true)
            } else {
                OpenFileDescriptor(project, virtualFile, 0, 0).navigate(true)
            }
        }
    }

  private suspend fun safeReadKeys(
      errorBuckets: MutableMap<McpScope, MutableList<String>>,
      file: Path,
      scope: McpScope,
      label: String
  ): Triple<Set<String>, Boolean, Int> {
    // A missing file is normal and records no error; any other failure adds a message to that
    // scope's list and counts as zero keys, not exceeded.
    return try {
      val obj = withContext(Dispatchers.IO) { JsonParser.parseString(Files.readString(file)) }.asJsonObject
      // A missing "mcpServers" object is reported as a parse failure
      val keys = obj.getAsJsonObject("mcpServers").keySet().toList()
      // Counts every key, including those beyond the six that are kept.
      val exceeded = keys.size > MAX_PER_SCOPE
      val selected = keys.take(MAX_PER_SCOPE).toSet() // deterministic order per file
      Triple(selected, exceeded, keys.size)
    } catch (e: Throwable) {
      if (e !is NoSuchFileException) {
        errorBuckets.getValue(scope).add("Failed to parse $label MCP config: ${e.message}")
      }
      Triple(emptySet(), false, 0)
    }
  }
  /**
   * Posts a notification, not a dialog, once per scope until that scope's flag is reset; the count
   * fills the message template.
   */
  private fun showLimitDialogOnce(scope: McpScope, total: Int) {
    when (scope) {
      McpScope.project -> if (!limitDialogShownProject) {
        limitDialogShownProject = true
        notify("${getMessage("mcp.limit.exceeded.project")}".format(total))
      }
      McpScope.global -> if (!limitDialogShownGlobal) {
        limitDialogShownGlobal = true
        notify("${getMessage("mcp.limit.exceeded.global")}".format(total))
      }
      McpScope.official -> if (!limitDialogShownOfficial) {
        limitDialogShownOfficial = true
        notify("${getMessage("mcp.limit.exceeded.official")}".format(total))
      }
    }
  }

  private fun addOcc(
      occ: MutableMap<String, MutableSet<McpScope>>,
      names: Collection<String>,
      scope: McpScope
  ) {
    for (n in names) occ.getOrPut(n) { mutableSetOf() }.add(scope)
  }

  private fun serverNameText(name: String): CharSequence = name
  private fun serverNameLabel(name: String): CharSequence = name

  /**
   * A null path, unreadable JSON or a missing mcpServers object all give an empty list; otherwise
   * keys come back in file order.
   */
  private suspend fun readKeysInOrder(path: Path?): List<String> =
      if (path == null) emptyList()
      else
          withContext(Dispatchers.IO) {
            try {
              val root = JsonParser.parseString(Files.readString(path)).asJsonObject
              root.getAsJsonObject("mcpServers")?.keySet()?.toList() ?: emptyList()
            } catch (e: Throwable) {
              emptyList()
            }
          }

}
