package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import cn.lordario.kilo.jetbrains.composer.dto.ExtensionMessage
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.CallToolResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class McpHub(private val project: Project) : Disposable {
    private val logger = Logger.getInstance(McpHub::class.java)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others started in this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Volatile because these flags are read and written from IO-dispatcher threads.
     */
    @Volatile
    private var limitDialogShownProject = false
    @Volatile
    private var limitDialogShownGlobal = false

    private val connections = ConcurrentHashMap<String, McpConnection>()

    private suspend fun performNotifyWebviewOfServerChanges() {
        // Per-scope config errors
        val errorsPerScope = mutableMapOf<McpScope, MutableList<String>>(
            McpScope.project to mutableListOf(),
            McpScope.global to mutableListOf(),
            McpScope.official to mutableListOf(),
        )
        try {
            // Read server keys from the global and project settings files
            val globalFile = settingsFile
            val (globalKeys, globalExceeded, globalTotal) = safeReadKeys(errorsPerScope, globalFile, McpScope.global, "global")

            val projectLocal = projectSettingsFile
            val (projectKeys, projectExceeded, projectTotal) = safeReadKeys(errorsPerScope, projectLocal, McpScope.project, "project")

            // One-time dialog if any scope exceeds the limit
            if (projectExceeded) {
                showLimitDialogOnce(McpScope.project, projectTotal)
            } else {
                // Clearing the flag once the project file is back under the limit lets the dialog
                // appear again if it is exceeded later.
                limitDialogShownProject = false
            }
            if (globalExceeded) {
                showLimitDialogOnce(McpScope.global, globalTotal)
            } else {
                // Same re-arming for the global scope, tracked separately so one scope's dialog
                // does not suppress the other's.
                limitDialogShownGlobal = false
            }

            // Only project and global keys are recorded, so a duplicate here means a name defined
            // in both settings files.
            val occurrences = linkedMapOf<String, MutableSet<McpScope>>()
            fun addOcc(keys: Collection<String>, scope: McpScope) {
                for (k in keys) occurrences.getOrPut(k) { mutableSetOf() }.add(scope)
            }
            addOcc(projectKeys, McpScope.project)
            addOcc(globalKeys, McpScope.global)

            val duplicateNames = occurrences.filterValues { it.size > 1 }.keys

            val compositeKeys = mutableListOf<String>().apply {
                addAll(projectKeys)
                // A global key already present in the project file is skipped, so project
                // definitions shadow global ones and the project keys come first.
                addAll(globalKeys.filterNot { it in projectKeys })
            }

            val liveByScopeAndName = connections.values
                .map { it.getServer() }
                .groupBy { it.source }

            val liveByName = buildMap<String, McpServer> {
                for (scope in listOf(McpScope.project, McpScope.global, McpScope.official)) {
                    // Scopes are visited project, global, official, and putIfAbsent keeps the
                    // first match, so a live project server wins over a same-named global one.
                    liveByScopeAndName[scope]?.forEach { putIfAbsent(it.name, it) }
                }
            }

            // Build placeholders for duplicates (scopes that lost due to priority)
            val duplicatePlaceholders = duplicateNames.flatMap { name ->
                val scopes = occurrences[name]?.toList() ?: emptyList()
                // Winner priority: project > global > official
                val winner = when {
                    scopes.contains(McpScope.project) -> McpScope.project
                    scopes.contains(McpScope.global) -> McpScope.global
                    else -> McpScope.official
                }
                scopes.filter { it != winner }.map { loserScope ->
                    McpServer(
                        name = name,
                        config = "",
                        status = "disconnected",
                        errorHistory = "Duplicate definition of \"$name\" overridden by higher scope ($winner)",
                        tools = emptyList(),
                        resources = emptyList(),
                        resourceTemplates = emptyList(),
                        disabled = true,
                        source = loserScope,
                        overridden = true,
                    )
                }
            }

            // Live entries for the combined keys, project keys first
            val finalList = compositeKeys.mapNotNull { liveByName[it] }
            // sortedBy is stable, so servers from the same source keep their composite-key order.
            val servers = finalList.sortedBy { it.source }
            val hasErrors = errorsPerScope.any { it.value.isNotEmpty() }
            // Null when every scope is clean; official-scope errors are gathered but never sent.
            val configErrors = if (hasErrors) {
                McpConfigErrors(
                    global = errorsPerScope[McpScope.global].orEmpty().joinToString("\n") { it },
                    project = errorsPerScope[McpScope.project].orEmpty().joinToString("\n") { it },
                )
            } else null

            project.getService(ComposerProvider::class.java)
                .postMessageToWebview(ExtensionMessage(type = ExtensionMessage.Type.mcpServers, mcpServers = servers, mcpConfigErrors = configErrors))
        } catch (e: Exception) {
            // On any failure the webview gets no update at all; the error is only logged.
            logger.info("Failed to build webview update payload", e)
        }
    }

    /**
     * Call a tool on a connected MCP server.
     */
    suspend fun callTool(serverName: String, toolName: String, jsonArguments: JsonObject?): McpToolCallResponse {
        val conn = connections[serverName]
            ?: throw IllegalStateException("No connection found for server: $serverName. Please make sure to use MCP servers available under 'Connected MCP Servers'.")

        if (conn.getServer().disabled) {
            throw IllegalStateException("Server \"$serverName\" is disabled and cannot be used")
        }

        // Missing arguments produce an error response without contacting the server.
        if (jsonArguments == null) {
            return McpToolCallResponse(toolResult = null, content = emptyList(), isError = true)
        }

        val client = conn.getClient()
        // With no client, content is empty and isError is null rather than true.
        val toolResponse = client?.request<CallToolResult>(
            CallToolRequest(
                name = toolName,
                arguments = jsonArguments,
            )
        )

        return McpToolCallResponse(
            toolResult = null,
            content = toolResponse?.content ?: emptyList(),
            isError = toolResponse?.isError
        )
    }
}
