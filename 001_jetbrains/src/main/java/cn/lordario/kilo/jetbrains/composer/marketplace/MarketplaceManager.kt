/*
 * Project-level service that fronts marketplace work. It loads the item catalog through
 * RemoteConfigLoader and reports which modes and MCP servers are already installed. It routes
 * install and remove requests by item type to ComposerModeManager or McpHub. Every public
 * operation is a suspend function that runs on the IO dispatcher. installMarketplaceItem takes the
 * string returned by an install, treats it as a file path, refreshes that file in the virtual file
 * system and opens it in an editor. Installed-state checks read the same settings files that
 * installs write to, so the metadata reflects items installed through this class.
 */
package cn.lordario.kilo.jetbrains.composer.marketplace

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.mcp.McpHub
import cn.lordario.kilo.jetbrains.composer.mode.ComposerModeManager

import com.google.gson.Gson
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager

import java.nio.file.Files
import java.nio.file.Paths

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marketplace Manager
 */
@Service(Service.Level.PROJECT)
class MarketplaceManager(private val project: Project) {

    private val logger = Logger.getInstance("MarketplaceManager")
    private val configLoader = RemoteConfigLoader()
    private val gson = Gson()

    /**
     * Fetch all marketplace items
     */
    suspend fun getMarketplaceItems(): MarketplaceItemsResponse = withContext(Dispatchers.IO) {
        val errors = mutableListOf<String>()
        var orgSettings: OrganizationSettings? = null
        var hideMarketplaceMcps = false

        // Any exception from the loader is caught and turned into a response with empty lists and
        // the message as its only error, so callers receive a response rather than an exception.
        try {
            // Load all marketplace items
            val marketplaceItems = configLoader.loadAllItems(hideMarketplaceMcps)

            // errors becomes null rather than an empty list when nothing was collected, and
            // organizationMcps is always empty on this path.
            MarketplaceItemsResponse(
                marketplaceItems = marketplaceItems,
                organizationMcps = emptyList(),
                errors = if (errors.isNotEmpty()) errors else null
            )
        } catch (e: Exception) {
            logger.error("Failed to load marketplace items", e)
            MarketplaceItemsResponse(
                marketplaceItems = emptyList(),
                organizationMcps = emptyList(),
                errors = listOf(e.message ?: "Unknown error")
            )
        }
    }

    /**
     * Get installation metadata
     */
    suspend fun getInstallationMetadata(): MarketplaceInstalledMetadata = withContext(Dispatchers.IO) {
        // The project check runs first, then the global one, both on the IO thread. Each check
        // catches its own failures and returns what it gathered, so a broken settings file yields
        // a partial or empty map instead of an exception.
        MarketplaceInstalledMetadata(
            project = checkProjectInstallations(),
            global = checkGlobalInstallations()
        )
    }

    /**
     * Builds a map from an installed id (a mode slug or an MCP server name) to a one-entry map
     * whose "type" is "mode" or "mcp". MCP entries are written after modes, so if a server name
     * equals a mode slug, the "mcp" entry replaces the mode entry.
     */
    private fun checkProjectInstallations(): Map<String, Map<String, String>> {
        val metadata = mutableMapOf<String, Map<String, String>>()

        try {
            // A project with no base path produces an empty map.
            val projectBasePath = project.basePath ?: return metadata

            // Check for modes in .crkilomodes
            val projectModesPath = Paths.get(projectBasePath, ".crkilomodes")
            // The .crkilomodes path only decides whether to look. The slugs themselves come from
            // ComposerModeManager, keeping only modes whose source is "project".
            if (Files.exists(projectModesPath)) {
                try {
                    val modesManager = project.service<ComposerModeManager>()
                    modesManager.getAllCustomModes().filter { it.source == "project" }.forEach { mode ->
                        metadata[mode.slug] = mapOf("type" to "mode")
                    }
                } catch (e: Exception) {
                    logger.warn("Failed to read project modes", e)
                }
            }

            // Check for MCPs in the project's MCP settings file, where installs write them
            val projectMcpPath = project.service<McpHub>().getProjectSettingsFile()
            if (Files.exists(projectMcpPath)) {
                try {
                    val content = Files.readString(projectMcpPath)
                    @Suppress("UNCHECKED_CAST")
                    val data = gson.fromJson(content, Map::class.java)!! as Map<String, Any>
                    // Only the keys of the "mcpServers" object are used. For example,
                    // {"mcpServers":{"a":{},"b":{}}} adds "a" and "b" with type "mcp". A missing
                    // or non-object value adds nothing.
                    val mcpServers = data["mcpServers"] as? Map<String, Any>
                    mcpServers?.keys?.forEach { serverName ->
                        metadata[serverName] = mapOf("type" to "mcp")
                    }
                } catch (e: Exception) {
                    logger.warn("Failed to read project MCP config", e)
                }
            }
        } catch (e: Exception) {
            logger.error("Error checking project installations", e)
        }

        return metadata
    }

    /**
     * Mirrors the project check, but uses the global mode and MCP settings files and keeps only
     * modes whose source is "global".
     */
    private fun checkGlobalInstallations(): Map<String, Map<String, String>> {
        val metadata = mutableMapOf<String, Map<String, String>>()

        try {
            // Check for modes in the composer's global custom modes file, where installs write them
            val globalModesPath = project.service<ComposerModeManager>().getGlobalModeSettingFile()

            if (Files.exists(globalModesPath)) {
                try {
                    val modesManager = project.service<ComposerModeManager>()
                    modesManager.getAllCustomModes().filter { it.source == "global" }.forEach { mode ->
                        metadata[mode.slug] = mapOf("type" to "mode")
                    }
                } catch (e: Exception) {
                    logger.warn("Failed to read global modes", e)
                }
            }

            // Check for MCPs in the global MCP settings file, where installs write them
            val globalMcpPath = project.service<McpHub>().getSettingsFile()
            if (Files.exists(globalMcpPath)) {
                try {
                    val content = Files.readString(globalMcpPath)
                    @Suppress("UNCHECKED_CAST")
                    val data = gson.fromJson(content, Map::class.java)!! as Map<String, Any>
                    val mcpServers = data["mcpServers"] as? Map<String, Any>
                    mcpServers?.keys?.forEach { serverName ->
                        metadata[serverName] = mapOf("type" to "mcp")
                    }
                } catch (e: Exception) {
                    logger.warn("Failed to read global MCP config", e)
                }
            }
        } catch (e: Exception) {
            logger.error("Error checking global installations", e)
        }

        return metadata
    }

    /**
     * Install a marketplace item
     */
    suspend fun installItem(
        item: MarketplaceItem,
        options: InstallMarketplaceItemOptions
    ): String = withContext(Dispatchers.IO) {
        // The type is matched case-insensitively, so "MCP" and "Mode" also route correctly. Any
        // other type throws IllegalArgumentException. The delegate's returned string is passed
        // back unchanged.
        when (item.type.lowercase()) {
            "mcp" -> {
                val mcpHub = project.service<McpHub>()
                mcpHub.installMarketplaceMcp(item, options.target, options.parameters)
            }
            "mode" -> {
                val modesManager = project.service<ComposerModeManager>()
                modesManager.installMarketplaceMode(item, options.target, options.parameters)
            }
            else -> throw IllegalArgumentException("Unsupported item type: ${item.type}")
        }
    }

    /**
     * Install a marketplace item with options
     */
    suspend fun installMarketplaceItem(
        item: MarketplaceItem,
        options: InstallMarketplaceItemOptions? = null
    ): String = withContext(Dispatchers.IO) {
        // A null options argument falls back to a default InstallMarketplaceItemOptions().
        val resolvedOptions = options ?: InstallMarketplaceItemOptions()

        try {
            val filePath = installItem(item, resolvedOptions)

            // Refresh and open the installed file
            ApplicationManager.getApplication().executeOnPooledThread {
                try {
                    val path = Paths.get(filePath)
                    // The file was written outside the VFS, so it is refreshed before lookup. If
                    // it still cannot be found, the whole VFS is refreshed asynchronously and no
                    // editor is opened.
                    val vFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)

                    if (vFile != null) {
                        VfsUtil.markDirtyAndRefresh(false, false, false, vFile)

                        // Opening an editor has to happen on the UI thread, so it is queued with
                        // invokeLater.
                        ApplicationManager.getApplication().invokeLater {
                            try {
                                val descriptor = OpenFileDescriptor(project, vFile)
                                FileEditorManager.getInstance(project).openTextEditor(descriptor, true)
                            } catch (e: Exception) {
                                notify("Cannot open settings file: $filePath")
                            }
                        }
                    } else {
                        VirtualFileManager.getInstance().asyncRefresh(null)
                    }
                } catch (e: Exception) {
                    notify("Cannot open settings file: $filePath")
                }
            }

            filePath
        } catch (e: Exception) {
            // Install failures are reported as error notifications and then rethrown, so the
            // caller still receives the original exception.
            notify("Failed to install ${item.name}: ${e.message ?: "Unknown error"}", true)
            throw e
        }
    }

    /**
     * Remove an installed item
     */
    suspend fun removeItem(
        item: MarketplaceItem,
        options: InstallMarketplaceItemOptions
    ): Unit = withContext(Dispatchers.IO) {
        // Uses the same case-insensitive dispatch as installItem. MCP removal receives only the
        // target, while mode removal also receives the parameters.
        when (item.type.lowercase()) {
            "mcp" -> {
                val mcpHub = project.service<McpHub>()
                mcpHub.removeMarketplaceMcp(item, options.target)
            }
            "mode" -> {
                val modesManager = project.service<ComposerModeManager>()
                modesManager.removeMarketplaceMode(item, options.target, options.parameters)
            }
            else -> throw IllegalArgumentException("Unsupported item type: ${item.type}")
        }
    }

    /**
     * Posts to the "Composer" notification group for this project, as an information notification
     * by default or as an error when isError is true.
     */
    private fun notify(message: String, isError: Boolean = false) {
        val notificationManager = NotificationGroupManager.getInstance()
        val notificationType = if (isError) NotificationType.ERROR else NotificationType.INFORMATION
        val notification = notificationManager
            .getNotificationGroup("Composer")
            .createNotification(message, notificationType)
        notification.notify(project)
    }

    /**
     * Only clears the config loader's cache; no other state in this class is reset.
     */
    fun cleanup() {
        configLoader.clearCache()
    }
}
