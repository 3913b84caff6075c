package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.common.getMessage
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MCP Hub service
 */
@Service(Service.Level.PROJECT)
class McpHub(private val project: Project) : Disposable {
    private val logger = log<McpHub>()

    private val connections = ConcurrentHashMap<String, McpConnection>()

    /**
     * Delete a server
     */
    suspend fun deleteServer(serverName: String, scope: String) {
        try {
            val globalPath = getSettingsFile()
            val projectPath = getProjectSettingsFile()

            // Any scope other than "project", including an unknown value, targets the global
            // settings file.
            val removed = when (scope) {
                "project" -> removeServerFromFile(projectPath, serverName)
                else -> removeServerFromFile(globalPath, serverName)
            }

            // A missing entry only warns and notifies. The connection is still dropped and the
            // server list refreshed below.
            if (!removed) {
                logger.warn("$serverName not found in MCP configuration for scope: $scope")
                val message = getMessage("mcp.server.delete.notfound")
                notify(String.format(message, serverName, scope))
            }

            // Remove from connections
            deleteConnection(serverName)

            // Notify change
            refreshServersDebounced()

        } catch (e: Exception) {
            logger.error("Failed to delete MCP server", e)
            // Rethrown after logging so the caller sees the failure.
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
        // Unlike deleteServer, the source must be exactly "project" or "global". Anything else, or
        // a project with no MCP settings file, throws before any write.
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
                writeServerToolList(targetPath, serverName, listName, toolName, addTool)
        }

        // This runs after the write completes, so the IDE sees the new file contents.
        notifyJetBrainsFileChanged(targetPath)

        // Update local state if connected
        val connection = connections[serverName]
        // Tools are re-fetched only for a connected server, and only after the write, so they
        // reflect the saved lists. The webview is notified either way.
        if (connection != null) {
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
            // The flag is passed unchanged: true adds the tool to alwaysAllow, false removes it.
            updateServerToolList(serverName, source, toolName, "alwaysAllow", shouldAllow)
        } catch (error: Exception) {
            logger.error("Failed to toggle always allow for tool \"$toolName\" on server \"$serverName\" with source \"$source\"", error)
            throw error
        }
    }

}
