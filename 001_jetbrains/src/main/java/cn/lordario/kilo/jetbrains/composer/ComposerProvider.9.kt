package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.config.AutoApprovalSettings
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * One instance per project. It routes webview messages to the project's Composer and to the shared
 * ComposerConfiguration, then echoes the changed state back to the webview.
 */
@Service(Service.Level.PROJECT)
class ComposerProvider(private val project: Project) {
    var logger = project.service<Logger>()
    private var internationalization = project.service<Internationalization>()
    var taskId: String? = null
    lateinit var composer: Composer

    private var clientId: String? = null

    /**
     * Synchronized so two callers racing past the check cannot each build a Composer and have one
     * overwrite the other.
     */
    @Synchronized
    private fun getComposer(browser: JBCefBrowser): Composer {
        // A Composer is built on first use and rebuilt whenever the current one is marked
        // abandoned. Cancelling a task sets that flag, so the next call after a cancel gets a
        // fresh instance with the same providers and callbacks.
        if (!this::composer.isInitialized || composer.abandoned) {
            composer = Composer(
                listOf(AsyncQuickFixAction(logger), InlineFixAction(logger)),
                listOf(TaskProvider(this), ProblemProvider(this, logger)),
                this::postMessageToWebview,
                this::postMessageToWebview,
                this::onNewTask,
                project,
                browser,
                logger,
                internationalization
            )
        }
        return composer
    }

    // Stops the running task and reloads it from the task history.
    private suspend fun handleCancelTask(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Any failure in the cancel sequence is logged here and never reaches the caller.
        withContext(Dispatchers.IO) {
            try {
                // The id is read before abort and stop, so the reload below uses the task that was
                // running when the cancel arrived.
                val task = composer.taskId
                // A failed abort is only logged. The composer is still marked abandoned and
                // stopped, so a cancel always retires it.
                try {
                    composer.abortTask()
                } catch (e: Exception) {
                    logger.error("Failed to abort task", e)
                }
                composer.abandoned = true
                composer.stopTask()

                // Suspends for 500 ms between stopping the task and reading it back from storage.
                // The IO thread is not blocked during the wait.
                delay(500)
                // A null task id is looked up under an empty-string key rather than skipping the
                // reload.
                val currentTaskItem = ComposerTaskStorage.getInstance().getTask(task ?: "")
                initClineWithHistoryItem(currentTaskItem, browser)
            } catch (e: Exception) {
                logger.error("Error in handleCancelTask", e)
            }
        }
    }

    private fun handleRefreshOpenRouterModels(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }


    private fun handleRefreshOpenAiModels(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }

    private fun handleOpenMcpSettings(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String,
        projectLevel: Boolean = false
    ) {
        launchInIOScope {
            handleOpenMcpSettings(msgJsonObject, this, projectLevel)
        }
    }

    private fun handleMcpRefresh(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope { _ -> handleMcpRefresh(msgJsonObject, this, browser, requestId) }
    }

    private fun handleToggleToolAlwaysAllow(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope { _ -> handleToggleToolAlwaysAllow(msgJsonObject, this, browser, requestId) }
    }

    private fun handleToggleToolEnabledForPrompt(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope { _ -> handleToggleToolEnabledForPrompt(msgJsonObject, this, browser, requestId) }
    }

    private fun handleMcpRefreshAll(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope { handleMcpRefreshAll(msgJsonObject, this, browser, requestId) }
    }

    fun extractSlug(msg: JsonObject): String {
        // Yields "" when "mpItem" or its "id" is missing, or when "id" cannot be read as a string.
        // For example, {"mpItem":{"id":"abc"}} gives "abc", and {"mpItem":{"id":{}}} gives "".
        return runCatching { msg.getAsJsonObject("mpItem")?.get("id")?.asString }.getOrNull()
            ?: ""
    }

    /**
     * The error reply always carries success=false and echoes the requestId, so the webview can
     * match it to its request.
     */
    fun postErrorToWebview(browser: JBCefBrowser, requestId: String, type: String, slug: String, error: String) {
        postMessageToWebview(
            mapOf(
                "type" to type,
                "success" to false,
                "error" to error,
                "slug" to slug,
                "requestId" to requestId
            )
        )
    }

    private fun handleInstallMarketplaceItem(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope { handleInstallMarketplaceItem(msgJsonObject, this, browser, requestId) }
    }


    private fun handleRemoveInstalledMarketplaceItem(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        launchInIOScope { handleRemoveInstalledMarketplaceItem(msgJsonObject, this, browser, requestId) }
    }


    private fun handleRestartMcpServer(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope { handleRestartMcpServer(msgJsonObject, this, browser, requestId) }
    }

    private fun handleDeleteMcpServer(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope { handleDeleteMcpServer(msgJsonObject, this, browser, requestId) }
    }

    private fun handleAutoApprovalSettings(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val gson = Gson()
        // The nested element is re-serialized to text and parsed as a whole AutoApprovalSettings.
        // It replaces the stored settings instead of merging into them.
        val settings = gson.fromJson(
            msgJsonObject.get("autoApprovalSettings").toString(),
            AutoApprovalSettings::class.java
        )
        ComposerConfiguration.getInstance().autoApprovalSettings = settings
        // The full state is pushed only after the new settings are stored, so the webview sees the
        // updated values.
        launchInIOScope {
            postStateToWebview(browser)
        }
    }

    private fun handleAlwaysAllowReadOnly(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // When "bool" is absent, nothing is stored or posted and the previous value stays. Each
        // posted state carries only the field that changed.
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowReadOnly = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowReadOnly" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowWrite(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowWrite = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowWrite" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowExecute(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowExecute = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowExecute" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowBrowser(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowBrowser = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowBrowser" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowMcp(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowMcp = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowMcp" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowModeSwitch(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowModeSwitch = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowModeSwitch" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowSubtasks(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowSubtasks = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowSubtasks" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowUpdateTodoList(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowUpdateTodoList = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowUpdateTodoList" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysApproveResubmit(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysApproveResubmit = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysApproveResubmit" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAlwaysAllowFollowupQuestions(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        msgJsonObject.get("bool")?.let {
            ComposerConfiguration.getInstance().alwaysAllowFollowupQuestions = it.asBoolean
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("alwaysAllowFollowupQuestions" to it.asBoolean)
                )
            )
        }
    }

    private fun handleAllowedMaxRequests(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // An absent "value" stores null and posts null. A fractional number such as 5.7 is read as
        // 5.
        val value = msgJsonObject.get("value")?.asInt
        ComposerConfiguration.getInstance().allowedMaxRequests = value
        postMessageToWebview(mapOf("type" to "state", "state" to mapOf("allowedMaxRequests" to value)))
    }

    private fun handleAllowedMaxCost(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // An absent "value" stores and posts null. The number is kept as a double with no
        // rounding.
        val value = msgJsonObject.get("value")?.asDouble
        ComposerConfiguration.getInstance().allowedMaxCost = value
        postMessageToWebview(mapOf("type" to "state", "state" to mapOf("allowedMaxCost" to value)))
    }

    private fun handleAlwaysAllowReadOnlyOutsideWorkspace(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        // Unlike the flags above, an absent "bool" counts as false and is still stored and posted.
        val actualValue = msgJsonObject.get("bool")?.asBoolean ?: false
        ComposerConfiguration.getInstance().alwaysAllowReadOnlyOutsideWorkspace = actualValue
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("alwaysAllowReadOnlyOutsideWorkspace" to actualValue)
            )
        )
    }

    private fun handleAlwaysAllowWriteProtected(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val actualValue = msgJsonObject.get("bool")?.asBoolean ?: false
        ComposerConfiguration.getInstance().alwaysAllowWriteProtected = actualValue
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("alwaysAllowWriteProtected" to actualValue)
            )
        )
    }

    private fun handleAlwaysAllowWriteOutsideWorkspace(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        val actualValue = msgJsonObject.get("bool")?.asBoolean ?: false
        ComposerConfiguration.getInstance().alwaysAllowWriteOutsideWorkspace = actualValue
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("alwaysAllowWriteOutsideWorkspace" to actualValue)
            )
        )
    }
}
