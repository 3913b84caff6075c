package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.utils.ioLaunchInScope
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SupervisorJob keeps one failed collector or load from cancelling the other coroutines launched
 * in this scope.
 */
@Service(Service.Level.PROJECT)
class McpHub(private val project: Project) : Disposable {
    internal val logger = Logger.getInstance(McpHub::class.java)

    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // MCP 服务器数量限制常量
    private val MAX_PER_SCOPE = 10

    @Volatile
    private var limitDialogShownProject = false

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
     * One extra buffer slot with DROP_OLDEST means an emit never suspends, and a burst of requests
     * collapses into at most one pending signal.
     */
    private val webviewUpdateEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST
    )

    private val PROJECT_SETTINGS_FILE_NAME = "mcp_settings.json"

    // Hash of the configured CodeRider server host
    private val CODERIDER_URL_HASH =
        CockpitConfiguration.getInstance().state.coderiderServerHost.hashCode().toString()

    internal val GLOBAL_SETTINGS_FILE_NAME = "coderider_mcp_settings.json"

    val connections = ConcurrentHashMap<String, McpConnection>()
    internal val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    @Volatile
    var isConnecting = false

    val mode: String
        get() = ComposerConfiguration.getInstance().state.mcpMode
            ?: "server-use-only"

    init {
        // Start the debounced flows
        scope.launch {
            // Debounce turns events arriving within 100 ms of each other into one reload, run 100
            // ms after the last event.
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
        return when {
            runCatching { config.has("command") }.getOrDefault(false) -> "stdio"
            runCatching { config.has("url") }.getOrDefault(false) -> "sse"
            else -> "stdio"
        }
    }

    /**
     * This calls the reload directly rather than emitting, so the first load does not wait for the
     * debounce delay.
     */
    private suspend fun initialize() {
        // Initial config load
        performDebouncedConfigReload()

        // Initial webview notification
        performNotifyWebviewOfServerChanges()
    }

    /**
     * Disabled servers keep their connection entry but are left out of this list.
     */
    fun getServers(): List<McpServer> {
        return connections.values
            .filter { !it.server.disabled }
            .map { it.server }
    }

    private suspend fun updateServerConnections(serverConfigs: Map<String, JsonObject>) {
        withContext(Dispatchers.IO) {
            isConnecting = true

            // Remove connections not in new config
            val currentNames = connections.keys.toSet()
            val newNames = serverConfigs.keys.toSet()

            coroutineScope {
                // Remove deleted servers
                currentNames.subtract(newNames).forEach { name ->
                    deleteConnection(name)
                }

                // Add or update servers
                for ((name, config) in serverConfigs) {
                    try {
                        // Validate and prepare server config
                        val validatedConfig = if (config.has("command")) {
                            // Stdio transport
                            JsonObject().apply {
                                addProperty("type", "stdio")
                                // "type" is written first, so a "type" key in the user config
                                // overwrites it. "disabled" and "autoApprove" are left out, so
                                // changing only those keys does not alter the config string and
                                // does not force a reconnect.
                                config.entrySet().forEach { (key, value) ->
                                    if (key == "disabled" || key == "autoApprove") return@forEach
                                    add(key, value)
                                }
                            }
                        } else if (config.has("url")) {
                            // SSE or Streamable HTTP transport
                            val urlString = config.get("url")?.asString ?: ""
                            val isEventStreamUrl = urlString.endsWith("/event")
                            JsonObject().apply {
                                addProperty("type", if (isEventStreamUrl) "sse" else "streamable-http")
                                config.entrySet().forEach { (key, value) ->
                                    if (key == "disabled" || key == "autoApprove") return@forEach
                                    add(key, value)
                                }
                            }
                        } else {
                            logger.warn("Unrecognized server config for '$name': $config")
                            return@coroutineScope
                        }

                        // Check if connection needs to be recreated
                        val existingConnection = connections[name]
                        if (existingConnection != null) {
                            // Both sides are the filtered config strings, so a recreate happens
                            // only when a connection-relevant key changed.
                            val needsRecreation = !areConfigsEqual(
                                existingConnection.server.config,
                                validatedConfig.toString()
                            )

                            if (needsRecreation) {
                                // The old connection is removed before a new one is created under
                                // the same name.
                                deleteConnection(name)
                                createConnection(name, validatedConfig)
                            } else {
                                // The config is unchanged, so only the stored string and the
                                // disabled flag are refreshed, without reconnecting.
                                existingConnection.server.config = validatedConfig.toString()
                                existingConnection.server.disabled = config.get("disabled")?.asBoolean ?: false
                            }
                        } else {
                            createConnection(name, validatedConfig)
                        }
                    } catch (e: Exception) {
                        logger.error("Failed to create connection for $name", e)
                        // The error is recorded only if an entry exists for this name. A failure
                        // on first creation leaves nothing in the map.
                        connections[name]?.server?.error = e.message
                    }
                }
            }

            // Notify webview of updated server states
            notifyWebviewOfServerChanges()
        }
    }

}
