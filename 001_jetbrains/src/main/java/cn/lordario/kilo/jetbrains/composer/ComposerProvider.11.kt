package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ChatContent
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.mcp.McpHub
import cn.lordario.kilo.jetbrains.services.handleError
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.Service
import com.intellij.openapi.ui.Messages
import com.intellij.ui.jcef.JBCefBrowser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Project-level service whose handlers take a parsed webview message, apply it to settings or
 * project work, and answer the webview with a partial "state" update holding only the changed
 * field.
 */
@Service(Service.Level.PROJECT)
class ComposerProvider(
    private val ioCoroutineScope: CoroutineScope,
    private val logger: Logger,
    private val mcpHub: McpHub
) {
    private fun handleTerminalZshOhMy(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Without a "bool" field nothing is saved and no state is posted.
        msgJsonObject.get("bool")?.asBoolean?.let { terminalZshOhMy ->
            ComposerConfiguration.getInstance().terminalZshOhMy = terminalZshOhMy

            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf(
                        "terminalZshOhMy" to terminalZshOhMy,
                    )
                )
            )
        }
    }

    private fun handleTerminalZshP10k(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.asBoolean?.let { terminalZshP10k ->
            ComposerConfiguration.getInstance().terminalZshP10k = terminalZshP10k

            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf(
                        "terminalZshP10k" to terminalZshP10k,
                    )
                )
            )
        }
    }

    private fun handleTerminalZdotdir(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.asBoolean?.let { terminalZdotdir ->
            ComposerConfiguration.getInstance().terminalZdotdir = terminalZdotdir

            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf(
                        "terminalZdotdir" to terminalZdotdir,
                    )
                )
            )
        }
    }

    private fun handleTerminalCommandApiConfigId(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Unlike the boolean handlers, a missing "text" is not ignored. It stores and echoes an
        // empty id, which clears the setting.
        val terminalCommandApiConfigId = msgJsonObject.get("text")?.asString ?: ""
        ComposerConfiguration.getInstance().terminalCommandApiConfigId = terminalCommandApiConfigId

        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to mapOf(
                    "terminalCommandApiConfigId" to terminalCommandApiConfigId,
                )
            )
        )
    }

    private fun handleSetReasoningBlockCollapsed(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("bool")?.asBoolean?.let { reasoningBlockCollapsed ->
            ComposerConfiguration.getInstance().reasoningBlockCollapsed = reasoningBlockCollapsed

            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf(
                        "reasoningBlockCollapsed" to reasoningBlockCollapsed,
                    )
                )
            )
        }
    }

    private fun handleLanguage(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        msgJsonObject.get("text")?.asString?.let { language ->
            ComposerConfiguration.getInstance().language = language

            // Two messages go out: "languageChanged" first, then the state echo, so both listeners
            // see the new language.
            postMessageToWebview(
                mapOf(
                    "type" to "languageChanged",
                    "language" to language
                )
            )

            postMessageToWebview(
                mapOf(
                    "type" to "state",
                    "state" to mapOf(
                        "language" to language
                    )
                )
            )
        }
    }

    private fun handleTogglePlanActMode(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val gson = Gson()
        // Both objects are required. A missing key throws here, before any work is launched.
        val chatSettingsJson = msgJsonObject.get("chatSettings").asJsonObject
        val chatContentJson = msgJsonObject.get("chatContent").asJsonObject
        
        val chatSettings = gson.fromJson(chatSettingsJson, ChatSettings::class.java)
        val chatContent = gson.fromJson(chatContentJson, ChatContent::class.java)
        
        // Parsing stays on the caller's thread, and the mode toggle itself runs on the IO scope.
        launchInIOScope {
            this@ComposerProvider.togglePlanActModeWithChatSettings(chatSettings!!, chatContent, browser)
        }
    }

    private fun handleCheckpointDiff(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        try {
            val payload = msgJsonObject.get("payload")?.asJsonObject
            // A missing payload, a missing ts, or one that is not numeric gives null here, so the
            // message is only logged.
            val tsLong = payload?.get("ts")?.asLong
            if (tsLong == null) {
                logger.warn("handleCheckpointDiff: missing or invalid payload.ts")
                return
            }

            // The outer try/catch covers only parsing and launching. Inside the coroutine, only a
            // timeout is caught.
            ioCoroutineScope.launch {
                try {
                    withTimeout(presentDiffMaxTime) {
                        checkpointDiffBlock(this@ComposerProvider, tsLong)
                    }
                } catch (e: TimeoutCancellationException) {
                    // On timeout, the button is handed back before the dialog is queued, so the
                    // webview is not left waiting while the user reads the error.
                    composer.relinquishButton()
                    // The dialog goes through invokeLater because this coroutine runs on the IO
                    // scope, and Swing dialogs must be shown on the UI thread.
                    invokeLater {
                        Messages.showErrorDialog(
                            project,
                            getMessage("error.diff.timeout"),
                            getMessage("error.timeout")
                        )
                    }
                }
            }
        } catch (error: Exception) {
            logger.error("Failed to handle checkpoint diff", error)
        }
    }

    private fun handleCheckpointRestore(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        try {
            val payload = msgJsonObject.get("payload")?.asJsonObject
            val tsLong = payload?.get("ts")?.asLong
            val mode = payload?.get("mode")?.asString
            if (tsLong == null || mode == null) {
                logger.warn("handleCheckpointRestore: missing or invalid payload (ts=$tsLong, mode=$mode)")
                return
            }

            // Map the webview mode to the checkpoint restore type
            val restoreType: String = when (mode) {
                "preview" -> "workspace"
                "restore" -> "taskAndWorkspace"
                else -> {
                    logger.warn("handleCheckpointRestore: unknown mode '$mode'")
                    return
                }
            }

            // "preview" restores only the workspace files, while "restore" also rewinds the task.
            // Any other mode was already logged and dropped above.
            composer.restoreCheckpoint(tsLong, restoreType)
        } catch (error: Exception) {
            logger.error("Failed to handle checkpoint restore", error)
        }
    }

    private fun handleEditMessage(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        launchInIOScope {
            editMessage(
                msgJsonObject,
                this@ComposerProvider,
                browser
            )
        }
    }

    private fun handleTaskCompletionViewChanges(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // "number" is read as a string. When it is absent no diff is shown and the webview gets no
        // reply.
        val number = msgJsonObject.get("number")?.asString
        if (number != null) {
            ioCoroutineScope.launch {
                try {
                    withTimeout(presentDiffMaxTime) {
                        taskCompletionDiffBlock(this@ComposerProvider, number)
                    }
                } catch (e: TimeoutCancellationException) {
                    composer.relinquishButton()
                    invokeLater {
                        Messages.showErrorDialog(
                            project,
                            getMessage("error.diff.timeout"),
                            getMessage("error.timeout")
                        )
                    }
                }
            }
        }
    }

    private fun handleOpenExtensionSettings(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {

    }

    private fun handleRequestVsCodeLmModels(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {

    }

    private fun handleToggleToolAutoApprove(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val serverName = msgJsonObject.get("serverName")?.asString
        // The "toolName" key carries an array of names, so one message can toggle several tools at
        // once.
        val toolNames = msgJsonObject.get("toolName")?.asJsonArray?.map { it.asString }
        val autoApprove = msgJsonObject.get("autoApprove")?.asBoolean
        // All three fields must be present, otherwise the message is ignored without a reply.
        if (serverName != null && toolNames != null && autoApprove != null) {
            launchInIOScope {
                try {
                    mcpHub.toggleToolAutoApprove(serverName, toolNames, autoApprove)
                } catch (error: Exception) {
                    // The log names the tool when there is exactly one, otherwise only the server.
                    logger.error(if (toolNames.size == 1) "Failed to toggle auto-approve for server $serverName with tool ${toolNames[0]}: ${error.message}" else "Failed to toggle auto-approve tools for server $serverName: ${error.message}")
                    // The failure is reported back under the original requestId so the webview can
                    // match it to its request.
                    handleError(browser, "toggleToolAutoApprove", requestId, errorMessage = error.message)
                }
            }
        }
    }

}
