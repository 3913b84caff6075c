package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.Gson
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import io.modelcontextprotocol.kotlin.sdk.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.ReadResourceResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class McpHub(
    private val project: Project
) : Disposable {
    private val logger = Logger.getInstance(McpHub::class.java)
    /**
     * Keyed by server name and read and written from coroutines on different threads.
     */
    private val connections: ConcurrentHashMap<String, McpConnection> = ConcurrentHashMap()
    private val gson = Gson()

    /**
     * Read a resource from an MCP server
     */
    suspend fun readResource(serverName: String, uri: String): McpResourceResponse? {
        // An unknown server name throws rather than returning null. This method only ever returns
        // a non-null response.
        val connection = connections[serverName]
            ?: throw IllegalStateException("No connection found for server: $serverName")

        // A disabled server is refused before any request, even while its connection is still
        // held.
        if (connection.server.disabled) {
            throw IllegalStateException("Server \"$serverName\" is disabled")
        }

        val response = connection.client?.request<ReadResourceResult>(
            ReadResourceRequest(uri),
        )

        // When the client is missing or the response has no contents, this falls back to "", which
        // gson writes as the two-character JSON text `""`. A contents list is serialized whole
        // into one text entry.
        val contents = response?.contents ?: ""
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

            // Any scope other than "project", including unrecognized values, writes to the global
            // settings file. The file is written first, so a failed write leaves the in-memory
            // flag and the webview unchanged.
            updateMcpServerConfigFile(targetPath, serverName, disabled)

            // Update server connection
            connections[serverName]?.server?.disabled = disabled

            notifyWebviewOfServerChanges()
        } catch (error: Exception) {
            // Logged here and rethrown so the caller still sees the failure.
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
        // The VFS lookup and refresh run off the EDT, and only the document reload is posted back
        // to the EDT.
        ApplicationManager.getApplication().executeOnPooledThread {
            // 非 EDT：刷新 VFS，拿到 VirtualFile 后先标记脏再刷新
            val vFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
            if (vFile != null) {
                // The refresh is synchronous, so the VirtualFile reflects disk before the reload
                // is queued.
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
        return withContext(Dispatchers.IO) {
            removeServerEntry(serverName, path)
        }
    }

    /**
     * Toggle autoApprove state for tools
     */
    suspend fun toggleToolAutoApprove(serverName: String, toolNames: List<String>, shouldAllow: Boolean) {
        try {
            val globalSettingsPath = getSettingsFile()
            val projectSettingsPath = getProjectSettingsFile()

            val existsInGlobal = withContext(Dispatchers.IO) {
                hasServerInFile(globalSettingsPath, serverName)
            }

            val existsInProject = withContext(Dispatchers.IO) {
                hasServerInFile(projectSettingsPath, serverName)
            }

            // Update the autoApprove settings
            // Prioritize project settings over global settings if both exist
            when {
                // Project settings win when both files define the server. A server found in
                // neither file gets its autoApprove written to the global file.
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
            // Runs only after the connection's tools list has been refetched, so the webview
            // receives the updated list.
            notifyWebviewOfServerChanges()
        } catch (error: Exception) {
            logger.error("Failed to update autoApprove settings", error)
            throw error
        }
    }
}
