package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class McpHub : Disposable {

    private val logger = Logger.getInstance(McpHub::class.java)

    private val connections = ConcurrentHashMap<String, McpConnection>()

    /**
     Get the list of mcp tools (internal method)
     */
    suspend fun fetchToolsList(serverName: String): List<McpTool> {
        // Any error outside the config step is logged and returns an empty list, so callers never
        // see an exception.
        try {
            val connection = connections[serverName] ?: return emptyList()
            // Only a server whose status is exactly "connected" is queried; any other status
            // yields an empty list.
            if (connection.server.status != "connected") {
                return emptyList()
            }

            // 通过 listTools 获取最新的工具列表
            val toolsResult = connection.client?.listTools()

            var alwaysAllowConfig: List<String> = emptyList()
            var disabledToolsConfig: List<String> = emptyList()

            // 获取工具名称列表和配置
            val source = connection.server.source
            // Any source other than project reads the global settings file.
            val actualSource = when (source) {
                McpScope.project -> "project"
                else -> "global"
            }

            // A failure here is only logged, so the tools are still returned with defaults: none
            // always allowed, all enabled.
            try {
                // 读取配置文件获取 alwaysAllow 和 disabledTools 配置
                val configPath = if (actualSource == "project") {
                    // With no project settings path, the config step is skipped and those defaults
                    // apply.
                    getProjectMcpSettingsFilePath()?.let { Path.of(it) }
                } else {
                    Path.of(getMcpSettingsFilePath())
                }

                if (configPath != null) {
                    val content = withContext(Dispatchers.IO) {
                        val fileSuffix = RpcUtil.fileSystem.getFileSuffix(configPath.toString())
                        if (RpcUtil.fileSystem.isKiloIDEFile(configPath.toString())) {
                            RpcUtil.durable(fileSuffix, "server-read-file-${UUID.randomUUID()}") {
                                RpcUtil.fileSystem.readFile(configPath.toString())
                            } ?: ""
                        } else {
                            RpcUtil.fileSystem.readFile(configPath.toString())
                        }
                    }

                    val root = com.google.gson.JsonParser.parseString(content).asJsonObject
                    val mcpServers = root.getAsJsonObject("mcpServers")
                    val serverObj = mcpServers?.getAsJsonObject(serverName)

                    if (serverObj != null) {
                        // 解析 alwaysAllow 或 autoApprove 配置，并捕获解析异常避免数据格式不规范引发的崩溃
                        val alwaysAllowArray = when {
                            // alwaysAllow wins over autoApprove when both are arrays; the two
                            // lists are never merged.
                            serverObj.has("alwaysAllow") && serverObj.get("alwaysAllow").isJsonArray ->
                                serverObj.getAsJsonArray("alwaysAllow")
                            serverObj.has("autoApprove") && serverObj.get("autoApprove").isJsonArray ->
                                serverObj.getAsJsonArray("autoApprove")
                            else -> null
                        }
                        // Entries that are not strings are dropped instead of failing the whole
                        // list.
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

            return tools.map { tool ->
                val toolName = tool.name
                val toolDescription = tool.description ?: ""

                // Tool names are matched exactly against the config lists, so only tools listed in
                // disabledTools are turned off for prompts.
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

    suspend fun sendLatestMcpServers() {
        // 在 notifyWebviewOfServerChanges 之前重新加载有效的 MCP 设置，失败时忽略
        runCatching {
            // A failed reload is ignored, so the webview is still notified with the servers
            // already loaded.
            loadEffectiveMcpSettings()
        }

        notifyWebviewOfServerChanges()
    }

}
