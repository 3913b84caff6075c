package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.components.Service
import com.intellij.ui.jcef.JBCefBrowser

/**
 * Every handler writes one setting to ComposerConfiguration and then echoes it to the webview. The
 * echo is a "state" message whose state map holds only that key. Handlers differ when the key is
 * missing: some skip both steps, some store and post null, and some fall back to a default. Keep
 * each handler's choice when editing it.
 */
@Service(Service.Level.PROJECT)
class ComposerProvider {

    private val logger = Logger.getInstance(ComposerProvider::class.java)

    /**
     * Stores the array as its JSON text, not as a list. A missing "commands" key stores null. A
     * value that is present but not an array makes asJsonArray throw before anything is stored.
     */
    private fun handleAllowedCommands(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        val commands = msgJsonObject.get("commands")?.asJsonArray
        val commandsJson = commands?.toString()
        ComposerConfiguration.getInstance().setAllowedCommands(commandsJson)
        // Parses the stored JSON back into a list so the webview gets an array, not a string. If
        // the elements cannot be read as strings, the webview gets null while the stored JSON
        // stays as it was.
        val commandsList = commandsJson?.let {
            try {
                Gson().fromJson(it, Array<String>::class.java)?.toList()
            } catch (e: Exception) {
                null
            }
        }
        // The value is stored before it is posted, so the webview is only told about a value that
        // has already been written.
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("allowedCommands" to commandsList)
            )
        )
    }

    /**
     * This mirrors handleAllowedCommands: the array is stored as JSON text and a parsed copy goes
     * to the webview. A missing key stores and posts null.
     */
    private fun handleDeniedCommands(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        val commands = msgJsonObject.get("commands")?.asJsonArray
        val commandsJson = commands?.toString()
        ComposerConfiguration.getInstance().setDeniedCommands(commandsJson)
        // If the stored JSON cannot be read back as strings, the webview receives null for
        // deniedCommands.
        val commandsList = commandsJson?.let {
            try {
                Gson().fromJson(it, Array<String>::class.java)?.toList()
            } catch (e: Exception) {
                null
            }
        }
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("deniedCommands" to commandsList)
            )
        )
    }

    private fun handleFollowupAutoApproveTimeoutMs(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // No default is applied, so a missing value is stored as null and echoed as null. Compare
        // requestDelaySeconds, which falls back to 5.
        val value = msgJsonObject.get("value")?.asInt
        ComposerConfiguration.getInstance().setFollowupAutoApproveTimeoutMs(value)
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("followupAutoApproveTimeoutMs" to value)
            )
        )
    }

    private fun handleRequestDelaySeconds(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // A missing value becomes 5 before it is stored, so the webview always receives a number
        // here.
        val value = msgJsonObject.get("value")?.asInt ?: 5
        ComposerConfiguration.getInstance().setRequestDelaySeconds(value)
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("requestDelaySeconds" to value)
            )
        )
    }

    private fun handleEnableCheckpoints(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Here and in the other let-guarded handlers, a missing key means nothing is stored and no
        // state message is posted. A present JSON null is different: it is a JsonNull element, so
        // asBoolean or asInt throws instead of being skipped.
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().setEnableCheckpoints(bool)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("enableCheckpoints" to bool)
                )
            )
        }
    }

    private fun handleBrowserSettings(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        logger.debug("handleBrowserSettings called but not implemented")
    }

    private fun handleMaxOpenTabsContext(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().setMaxOpenTabsContext(value)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("maxOpenTabsContext" to value)
                )
            )
        }
    }

    private fun handleMaxWorkspaceFiles(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().setMaxWorkspaceFiles(value)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("maxWorkspaceFiles" to value)
                )
            )
        }
    }

    private fun handleMaxReadFileLine(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().setMaxReadFileLine(value)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("maxReadFileLine" to value)
                )
            )
        }
    }

    private fun handleMaxConcurrentFileReads(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().setMaxConcurrentFileReads(value)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("maxConcurrentFileReads" to value)
                )
            )
        }
    }

    private fun handleShowRooIgnoredFiles(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().setShowRooIgnoredFiles(bool)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("showRooIgnoredFiles" to bool)
                )
            )
        }
    }

    private fun handleAllowVeryLargeReads(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().setAllowVeryLargeReads(bool)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("allowVeryLargeReads" to bool)
                )
            )
        }
    }

    private fun handleIncludeDiagnosticMessages(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().setIncludeDiagnosticMessages(bool)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("includeDiagnosticMessages" to bool)
                )
            )
        }
    }

    private fun handleMaxDiagnosticMessages(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().setMaxDiagnosticMessages(value)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("maxDiagnosticMessages" to value)
                )
            )
        }
    }

    private fun handleAutoCondenseContext(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().setAutoCondenseContext(bool)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("autoCondenseContext" to bool)
                )
            )
        }
    }

    private fun handleWriteDelayMs(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // This is read as a Long, the only numeric setting in this class handled that way. The
        // setter and the echoed state therefore carry a Long, not an Int.
        msgJsonObject.get("value")?.asLong?.let { value ->
            ComposerConfiguration.getInstance().setWriteDelayMs(value)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("writeDelayMs" to value)
                )
            )
        }
    }

    private fun handleAutoCondenseContextPercent(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().setAutoCondenseContextPercent(value)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("autoCondenseContextPercent" to value)
                )
            )
        }
    }

    private fun handleProfileThresholds(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        logger.debug("handleProfileThresholds called but not fully implemented")
    }

    private fun handleAutoApprovalEnabled(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().setAutoApprovalEnabled(bool)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("autoApprovalEnabled" to bool)
                )
            )
        }
    }

    private fun handleShowTaskTimeline(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // A missing "bool" means true here, unlike the other boolean handlers, which skip or store
        // null.
        val newValue = msgJsonObject.get("bool")?.asBoolean ?: true

        ComposerConfiguration.getInstance().setShowTaskTimeline(newValue)

        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("showTaskTimeline" to newValue)
            )
        )

        // Keep the composer's chat settings in sync with the new value
        launchInIOScope {
            // This runs after the configuration and webview are updated, so the composer's
            // settings follow them. When getChatSettings() returns null, copy is skipped and null
            // is passed to setChatSettings.
            val chatSettings = this@ComposerProvider.composer.getChatSettings()?.copy(showTaskTimeline = newValue)
            this@ComposerProvider.composer.setChatSettings(chatSettings)
        }
    }

    private fun handleShowAutoApproveMenu(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().setShowAutoApproveMenu(bool)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("showAutoApproveMenu" to bool)
                )
            )
        }
    }

    private fun handleTerminalOutputLineLimit(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().setTerminalOutputLineLimit(value)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("terminalOutputLineLimit" to value)
                )
            )
        }
    }

    private fun handleTerminalOutputCharacterLimit(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().setTerminalOutputCharacterLimit(value)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("terminalOutputCharacterLimit" to value)
                )
            )
        }
    }

    private fun handleTerminalCompressProgressBar(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("bool")?.asBoolean?.let { bool ->
            ComposerConfiguration.getInstance().setTerminalCompressProgressBar(bool)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("terminalCompressProgressBar" to bool)
                )
            )
        }
    }

    private fun handleTerminalShellIntegrationDisabled(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // Unlike the let-guarded handlers, a missing "bool" is stored as null and a state message
        // carrying null is still posted.
        val bool = msgJsonObject.get("bool")?.asBoolean
        ComposerConfiguration.getInstance().setTerminalShellIntegrationDisabled(bool)
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("terminalShellIntegrationDisabled" to bool)
            )
        )
    }

    private fun handleTerminalShellIntegrationTimeout(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        msgJsonObject.get("value")?.asInt?.let { value ->
            ComposerConfiguration.getInstance().setTerminalShellIntegrationTimeout(value)
            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf("terminalShellIntegrationTimeout" to value)
                )
            )
        }
    }

    private fun handleTerminalCommandDelay(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // A missing value is stored and echoed as null, not skipped.
        val value = msgJsonObject.get("value")?.asInt
        ComposerConfiguration.getInstance().setTerminalCommandDelay(value)
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("terminalCommandDelay" to value)
            )
        )
    }

    private fun handleTerminalPowershellCounter(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // A missing "bool" is stored and posted as null, the same as the other terminal flags that
        // are read without let.
        val bool = msgJsonObject.get("bool")?.asBoolean
        ComposerConfiguration.getInstance().setTerminalPowershellCounter(bool)
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("terminalPowershellCounter" to bool)
            )
        )
    }

    private fun handleTerminalZshClearEolMark(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String?) {
        // A missing "bool" is stored and posted as null, not skipped.
        val bool = msgJsonObject.get("bool")?.asBoolean
        ComposerConfiguration.getInstance().setTerminalZshClearEolMark(bool)
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf("terminalZshClearEolMark" to bool)
            )
        )
    }
}
