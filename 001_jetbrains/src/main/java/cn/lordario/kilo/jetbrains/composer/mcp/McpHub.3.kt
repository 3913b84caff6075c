package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.ListResourceTemplatesRequest
import io.modelcontextprotocol.kotlin.sdk.ListResourceTemplatesResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class McpHub(private val project: Project, private val cs: CoroutineScope) : Disposable {

    private val logger = Logger.getInstance(McpHub::class.java)

    // 用于管理异步事件的Flow
    private val configRefreshEvents = MutableSharedFlow<Unit>()
    /**
     * Neither flow replays or buffers, so an emit with no active collector is dropped, and emit
     * suspends until every current collector has taken the event.
     */
    private val webviewUpdateEvents = MutableSharedFlow<Unit>()

    // Client and server management
    private val connections = ConcurrentHashMap<String, McpConnection>()

    @Volatile
    private var isConnecting = false

    // 获取资源模板列表
    private suspend fun fetchResourceTemplatesList(serverName: String): List<McpResourceTemplate> {
        try {
            // An unknown server or a missing client yields an empty list.
            val connection = connections[serverName] ?: return emptyList()
            val response = connection.client?.request<ListResourceTemplatesResult>(ListResourceTemplatesRequest())
            return response?.resourceTemplates?.map { template ->
                McpResourceTemplate(
                    uriTemplate = template.uriTemplate,
                    name = template.name,
                    description = template.description,
                    mimeType = template.mimeType
                )
            } ?: emptyList()
        } catch (e: Throwable) {
            // Every throwable becomes an empty list, logged at info level only.
            logger.info("Failed to fetch resource templates for $serverName", e)
            return emptyList()
        }
    }

    private fun appendErrorMessage(connection: McpConnection, error: String) {
        // Keeps earlier errors, one per line: an existing "a" plus "b" gives "a\nb"; a null error
        // yields just "b".
        val newError = connection.server.error?.let { "$it\n$error" } ?: error
        connection.server.error = newError
        // Any appended error also disables the server and marks it disconnected.
        connection.server.switchDisabled = true
        connection.server.disabled = true
        connection.server.status = "disconnected"
    }



    suspend fun restartConnection(name: String)  {
        isConnecting = true

        // Get existing connection and update its status
        val connection = connections[name] ?: return
        connection.server.status = "connecting"
        connection.server.error = ""
        // Remember the disabled state before the connection is removed
        val disabled = connection.server.disabled

        try {
            // Close the existing connection
            deleteConnection(name)

            // Parse the stored config and reconnect
            val config = JsonParser.parseString(connection.server.config).asJsonObject
            // Uses the disabled flag read before deleteConnection, so the restarted server keeps
            // its previous enabled or disabled state.
            connectToServer(name, config, disabled)
            logger.info("Successfully restarted MCP server: $name")
        } catch (error: Exception) {
            logger.error("Failed to restart connection for $name", error)
            // Rethrown, so on failure the webview notification below is skipped.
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
     * Failures are logged and not rethrown, so the reload never raises to its caller.
     */
    private suspend fun performDebouncedConfigReload() {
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

    suspend fun notifyWebviewOfServerChanges() {
        // 发射到 webviewUpdateEvents，用于通知Webview更新
        webviewUpdateEvents.emit(Unit)
    }

}
