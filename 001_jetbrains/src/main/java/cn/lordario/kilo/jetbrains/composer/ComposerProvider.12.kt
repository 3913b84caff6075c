package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.dto.ExtensionMessage
import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceInstalledMetadata
import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceManager
import cn.lordario.kilo.jetbrains.composer.mcp.McpHub
import cn.lordario.kilo.jetbrains.composer.util.GitUtils
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.services.handleError
import com.google.gson.JsonObject
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Project-level service, so each open project has its own provider, logger and McpHub.
 */
@Service(Service.Level.PROJECT)
class ComposerProvider(val project: Project) {
    val logger = project.service<Logger>()
    val mcpHub = project.service<McpHub>()
    private fun handleToggleMcpServer(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val serverName = msgJsonObject.get("serverName")?.asString
        val source = msgJsonObject.get("source")?.asString
        val disabled = msgJsonObject.get("disabled")?.asBoolean
        // All three fields are required. If any is missing, the message is dropped without an
        // error reply.
        if (serverName != null && disabled != null && source != null) {
            launchInIOScope {
                try {
                    mcpHub.toggleServerDisabled(serverName, disabled, source)
                } catch (e: Exception) {
                    logger.error("Failed to toggle MCP server $serverName", e)
                    // The requestId is passed along so the webview can match this error to the
                    // toggle it sent.
                    handleError(browser, "toggleMcpServer", requestId, null, e.message)
                }
            }
        }
    }
    private fun handleGetLatestState(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }
    private fun handleAccountLoginClicked(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }
    private fun handleAccountLogoutClicked(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }
    private fun handleSubscribeEmail(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }
    private fun handleFetchMcpMarketplace(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }
    private fun handleDownloadMcp(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val mcpId = msgJsonObject.get("mcpId")?.asString
        if (mcpId != null) {
            launchInIOScope {
                val savedState = composer.getExtensionStateLocked()
                val currentMode = savedState.chatSettings.mode

                // Downloading an MCP first moves the chat out of plan mode into act mode, then
                // raises the MCP mode to full.
                if (currentMode == "plan") {
                    val newChatSettings = ChatSettings(
                        mode = "act"
                    )
                    togglePlanActModeWithChatSettings(newChatSettings, null, browser)
                }

                val configuration = ComposerConfiguration.getInstance().state
                val currentMcpMode = configuration.mcpMode
                // The setting is written only when it differs, so a repeat download leaves the
                // configuration untouched.
                if (currentMcpMode != "full") {
                    configuration.mcpMode = "full"
                }
            }
        }
    }
    private fun handleSilentlyRefreshMcpMarketplace(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
    }
    private fun handleFetchMarketplaceData(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope {
            try {
                val manager = project.service<MarketplaceManager>()
                val result = manager.getMarketplaceItems()
                val installedMetadata = manager.getInstallationMetadata()

                val responseMessage = ExtensionMessage(
                    type = ExtensionMessage.Type.marketplaceData,
                    marketplaceItems = result.marketplaceItems,
                    organizationMcps = result.organizationMcps,
                    marketplaceInstalledMetadata = installedMetadata,
                    errors = result.errors
                )
                sendToWebview(responseMessage)
                logger.info("Successfully fetched marketplace data: ${result.marketplaceItems.size} items, ${result.organizationMcps.size} org MCPs")
            } catch (e: Exception) {
                // A failure still replies with a marketplaceData message, with empty lists and the
                // error text. The webview always gets an answer to this request.
                logger.error("Failed to fetch marketplace data", e)
                // Send error response
                val errorMessage = ExtensionMessage(
                    type = ExtensionMessage.Type.marketplaceData,
                    marketplaceItems = emptyList(),
                    organizationMcps = emptyList(),
                    marketplaceInstalledMetadata = MarketplaceInstalledMetadata(),
                    errors = listOf(e.message ?: "Unknown error")
                )
                sendToWebview(errorMessage)
            }
        }
    }

    /**
     * Converts a kotlinx JSON tree into plain Kotlin values. Objects become maps, arrays become
     * lists and JsonNull becomes null.
     */
    private fun jsonElementToPlain(el: JsonElement): Any? = when (el) {
        is JsonNull -> null
        is JsonPrimitive -> {
            when {
                // Quoted values stay strings, so "true" or "42" are never turned into a Boolean or
                // a number.
                el.isString -> el.content
                else -> el.booleanOrNull ?: el.longOrNull ?: el.doubleOrNull ?: el.content
            }
        }

        is kotlinx.serialization.json.JsonArray -> el.map { jsonElementToPlain(it) }
        is kotlinx.serialization.json.JsonObject -> el.entries.associate { (k, v) -> k to jsonElementToPlain(v) }
        else -> null
    }

    /**
     * Handle searchCommits
     */
    private fun handleSearchCommits(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Without a project base path there is nowhere to search, so no results message is sent.
        val cwd = project.basePath ?: return
        try {
            // A missing "text" field searches with an empty query.
            val query = msgJsonObject["text"]?.asString ?: ""
            val commits = GitUtils.searchCommits(query, cwd)
            postMessageToWebview(
                mapOf(
                    "type" to "commitSearchResults",
                    "commits" to commits
                )
            )
        } catch (e: Exception) {
            // Errors are only logged. The webview gets no commitSearchResults reply in this case.
            logger.error("Error searching commits: ${e.message}", e)
        }
    }

    /**
     * Handle showMcpView
     */
    private fun handleShowMcpView(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Send action message back to webview to trigger MCP button click
        postMessageToWebview(
            mapOf(
                "type" to "action",
                "action" to "mcpButtonClicked"
            )
        )
    }

    private fun handleFetchLatestMcpServersFromHub(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope {
            mcpHub.sendLatestMcpServers()
        }
    }
    private fun handleModelConfig(browser: JBCefBrowser) {
    }

    private fun handleCoderiderAuth(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // loggedIn is always reported as true, whatever the stored configuration holds.
        val loggedIn = true;
        val coderiderConfig = CockpitConfiguration.getInstance().state;

        postMessageToWebview(
            mapOf(
                "type" to "coderiderAuth",
                "auth" to mapOf(
                    "loggedIn" to loggedIn,
                    "coderiderHost" to coderiderConfig.coderiderServerHost,
                    "gitlabHost" to coderiderConfig.gitlabHost,
                    "userId" to coderiderConfig.userId
                )
            )
        )
    }
}
