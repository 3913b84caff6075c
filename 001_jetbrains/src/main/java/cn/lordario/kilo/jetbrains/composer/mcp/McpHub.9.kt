package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.utils.ioLaunchInScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

/**
 * Project service that manages MCP server connections and the MCP settings files.
 */
@Service(Service.Level.PROJECT)
class McpHub(private val project: Project) : Disposable {

    private val logger = thisLogger()
    private val scope = CoroutineScope(Dispatchers.Default)
    val connections = ConcurrentHashMap<String, McpConnection>()

    val gson = Gson()

    override fun dispose() {
        // Cancel the coroutine scope to stop any running coroutines
        scope.cancel()

        // Close all connections
        ioLaunchInScope {
            connections.values.forEach {
                // Each connection is closed in its own runCatching, so one failing close is logged
                // and the rest still run. The transport is closed before the client.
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

    fun validateMcpSettingsFile(fileContent: String): McpSettings {
        val jsonObject = JsonParser.parseString(fileContent)
        // An array or primitive root gets the same error as a missing or non-object "mcpServers";
        // malformed text already throws from parseString.
        if (!jsonObject.isJsonObject) {
            throw JsonSyntaxException("Invalid MCP settings schema")
        }
        val jsonObjectMd = jsonObject.asJsonObject
        if (jsonObjectMd.has("mcpServers") && jsonObjectMd["mcpServers"].isJsonObject) {
            val jsonObject = JsonObject()
            jsonObject.add("mcpServers", jsonObjectMd.getAsJsonObject("mcpServers").deepCopy())
            // Only the "mcpServers" object is copied into a fresh object before mapping, so any
            // other top-level keys in the file never reach McpSettings.
            return gson.fromJson(jsonObject, McpSettings::class.java)
        } else {
            throw JsonSyntaxException("Invalid MCP settings schema")
        }
    }

    suspend fun watchMcpSettingsFile() {
        project.messageBus.connect()
            .subscribe(FileDocumentManagerListener.TOPIC, WatchMcpSettingsFileListener(this))
    }

    fun notify(message:String){
        NotificationGroupManager.getInstance()
            .getNotificationGroup("MCP Notifications")
            .createNotification(message, NotificationType.INFORMATION)
            .notify(project)
    }

    private suspend fun ensureMcpServersDirectoryExists(): String {
        return withContext(Dispatchers.IO) {
            createMcpServersDirectory()
        }
    }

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
        // The lookup refreshes the file system first, so null means the file is not on disk.
        if (virtualFile == null) {
            notify("Cannot open MCP settings file: $settingsPath")
            return
        }

        // Any failure reading or searching the file only loses the caret position; the file still
        // opens at the top.
        val targetLine: Int? = try {
            if (serverName.isNullOrBlank()) null else {
                val content = withContext(Dispatchers.IO) { Files.readString(Paths.get(settingsPath)) }
                val lines = content.lines()
                // Quoting the name keeps "foo" from matching a line holding only "foobar". The
                // first line containing the quoted name is used.
                val searchToken = "\"$serverName\""
                val idx = lines.indexOfFirst { it.contains(searchToken) }
                if (idx >= 0) idx else null
            }
        } catch (_: Exception) { null }

        // Open the file in the editor
        ApplicationManager.getApplication().invokeLater {
            if (targetLine != null) {
                // OpenFileDescriptor takes a zero-based line, which matches the index from
                // indexOfFirst.
                OpenFileDescriptor(project, virtualFile, targetLine, 0).navigate(true)
            } else {
                OpenFileDescriptor(project, virtualFile, 0, 0).navigate(true)
            }
        }
    }
}
