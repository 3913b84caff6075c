package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.client.coderiderClient
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import cn.lordario.kilo.jetbrains.composer.config.ProviderSettingsManager
import cn.lordario.kilo.jetbrains.composer.dto.ApiConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ComposerMessage
import cn.lordario.kilo.jetbrains.composer.dto.ProviderState
import cn.lordario.kilo.jetbrains.composer.mcp.McpHub
import cn.lordario.kilo.jetbrains.composer.service.TerminalService
import cn.lordario.kilo.jetbrains.composer.util.unescapeHtml
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.services.TrackService
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import java.util.concurrent.atomic.AtomicReference

@Service(Service.Level.PROJECT)
class ComposerProvider(private val project: Project) {

    private val logger = project.service<Logger>()

    /**
     * Id of the task currently shown. It is set by handlers and read from IO-scope coroutines.
     */
    private val _taskId = AtomicReference<String?>(null)

    val mcpHub = McpHub(project)

    /**
     * Composers keyed by task id, which is the key the current task is looked up by when cleared.
     */
    private var composerMap: MutableMap<String, Composer> = mutableMapOf()

    private fun handleDeleteApiConfiguration(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("text")?.asString?.apply {
            val result = ProviderSettingsManager.getInstance().deleteConfig(this)
            if (result) {
                // The webview state is refreshed only after a successful delete, and it runs in
                // the IO scope.
                launchInIOScope { postStateToWebview(browser) }
                logger.info("Deleted API configuration: $this")
            } else {
                logger.warn("Failed to delete API configuration: $this")
            }
        }
    }

    private fun handleRenameApiConfiguration(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        var gson = Gson()
        msgJsonObject.get("values")?.asJsonObject?.run {
            // These returns leave the whole handler, not just the lambda. If oldName or newName is
            // missing, nothing is renamed and nothing is logged.
            val oldName = get("oldName")?.asString ?: return
            val newName = get("newName")?.asString ?: return
            msgJsonObject.get("apiConfiguration")?.toString()?.apply {
                val apiConfiguration = gson.fromJson(this, ApiConfiguration::class.java)
                val result = ProviderSettingsManager.getInstance().renameConfig(oldName, newName, apiConfiguration)
                if (result) {
                    launchInIOScope { postStateToWebview(browser) }
                    logger.info("Renamed API configuration: $oldName -> $newName")
                } else {
                    logger.warn("Failed to rename API configuration: $oldName -> $newName")
                }
            }
        }
    }

    private fun handleGetListApiConfiguration(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val listConfig = ProviderSettingsManager.getInstance().listConfig
        postMessageToWebview(
            mapOf(
                "type" to "listApiConfig",
                "listApiConfig" to listConfig
            )
        )
    }

    /**
     * 处理通用指令设置
     */
    private fun handleCustomInstructions(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // A missing or JSON-null text is stored as an empty string, which clears the instructions.
        // The webview then gets a state holding only this field.
        val customInstructions = msgJsonObject.get("text")?.takeIf { !it.isJsonNull }?.asString ?: ""
        ComposerConfiguration.getInstance().state.customInstructions = customInstructions
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to ProviderState(customInstructions = customInstructions)
            )
        )
    }

    private fun handleWebviewDidLaunch(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Within this coroutine, state is posted before MCP server changes. The models message
        // below is posted synchronously, so it may reach the webview first.
        launchInIOScope {
            postStateToWebview(browser)
            mcpHub.notifyWebviewOfServerChanges()
        }
        handleRequestOpenRouterModels(browser)
    }

    private fun handleRequestOpenRouterModels(browser: JBCefBrowser) {
        val models = readOpenRouterModels()
        postMessageToWebview(
            mapOf(
                "type" to "openRouterModels",
                "openRouterModels" to models
            )
        )
    }

    private suspend fun handleNewTask(msg: ComposerMessage, browser: JBCefBrowser, requestId: String) {
        // Sync the devflow configuration before starting the loom task
        coderiderClient.syncDevflowConfig()
        // With no text, no task is started, but the command usage is still tracked.
        msg.text?.apply {
            composer.initTaskWithMsg(this)
        }
        TrackService.commandUsage(
            ModelsConfiguration.getInstance().getCurrentLoomModel().key,
            CoderiderTrackClient.CommandType.loom_execution
        )
    }

    private fun handleAskResponse(msg: ComposerMessage, browser: JBCefBrowser, requestId: String) {
        msg.askResponse?.apply {
            composer.handleWebviewAskResponse(this, msg.text, msg.images)
        }
    }

    private fun handleRunCommand(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val terminalService = project.service<TerminalService>()
        // The text is unescaped before it is run. If there is no text, no command is executed.
        val command = msgJsonObject.get("text")?.asString.unescapeHtml()
        command?.apply {
            // this@apply is the unescaped command string. The provider itself is passed alongside
            // it.
            launchInIOScope { terminalService.executeCommand(this@ComposerProvider, this@apply) }
        }
    }

    private suspend fun handleClearTask(browser: JBCefBrowser) {
        // Clearing the previous task is best-effort. A failure is only logged, so a new composer
        // is still created. If there is no current task id or no composer for it, nothing is
        // cleared.
        taskId?.let { composerMap[it] }?.runCatching { clearTask(browser) }?.onFailure {
            logger.warn("Failed to clear current task before starting a new one", it)
        }
        newComposer()
        composer.postCleanStateToWebview()
    }

    private fun handleDidShowAnnouncement(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {

    }

    private fun handleSelectImages(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {

    }

    private fun handleExportCurrentTask(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {

    }

    private fun handleShowTaskWithId(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val taskId = msgJsonObject.get("text")?.asString
        // A blank or missing id keeps the current task. The webview is still switched to the chat
        // view below.
        if (!taskId.isNullOrBlank()) {
            _taskId.set(taskId)
            ComposerTaskStorage.getInstance().getTask(taskId)?.apply {
                initClineWithHistoryItem(this, browser)
            }
        }
        postMessageToWebview(
            mapOf(
                "type" to "action",
                "action" to "chatButtonClicked"
            )
        )
    }

    private fun handleDeleteTaskWithId(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // A missing id is passed on as an empty string rather than being rejected.
        var taskId = msgJsonObject.get("text")?.asString ?: ""
        launchInIOScope { deleteTaskWithId(taskId, browser, requestId) }
    }
}
