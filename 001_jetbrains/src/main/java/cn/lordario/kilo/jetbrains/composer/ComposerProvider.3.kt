package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.dto.ComposerMessage
import cn.lordario.kilo.jetbrains.services.handleError
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.components.Service
import com.intellij.ui.jcef.JBCefBrowser
import java.awt.Desktop
import java.net.URI

/**
 * One instance exists per project, so the browser field and every call to execute() share state
 * across all webview messages of that project.
 */
@Service(Service.Level.PROJECT)
class ComposerProvider {


    /**
     * Holds the browser from the most recent execute() call. It is overwritten on every message,
     * so with several browsers it only ever refers to the last sender.
     */
    private var browser: JBCefBrowser? = null

    /**
     * Parses a message from the webview and dispatches it by its "type" to the matching
     * handler on the IO scope, logging start and end time; failures are reported back
     * to the browser.
     */
    fun execute(msgStr: String, browser: JBCefBrowser) {
        // Set before any parsing, so the last sender is recorded even if the message turns out to
        // be malformed and parsing throws.
        this.browser = browser
        // A new Gson is built per message. The typed ComposerMessage is used only by newTask,
        // askResponse and enhancePrompt; every other handler reads the raw JsonObject parsed
        // below.
        val gson = Gson()
        val message = gson.fromJson(msgStr, ComposerMessage::class.java)

        // The same string is parsed a second time as a raw tree. Malformed JSON, or a top-level
        // value that is not an object, throws here on the calling thread. That happens before
        // launchInIOScope, so the catch block below never sees it and handleError is not called.
        val msgJsonObject: JsonObject = JsonParser.parseString(msgStr).asJsonObject
        // A missing "type" key, or one holding JSON null, throws here and is also outside the
        // catch. The value must be a string matching a branch of the when below.
        val type = msgJsonObject.get("type").asString

        // requestId is optional. A missing key becomes an empty string, so the handlers, the logs
        // and handleError always receive a non-null value. An explicit JSON null still throws on
        // asString.
        val requestId = msgJsonObject.get("requestId")?.asString ?: ""


        // Only work inside this action is covered by the try/catch. Every handler failure is
        // reported back to the same browser through handleError.
        launchInIOScope(
            action = {
                try {
                    // Wall-clock milliseconds; used together with eventEndTime to compute the
                    // duration that is logged.
                    val eventStartTime = System.currentTimeMillis()

                    val os = System.getProperty("os.name").lowercase()
                    // Logs the full raw message text, so any field the webview sends ends up in
                    // the debug log.
                    logger.debug("command: $type, requestId: $requestId, msg: $msgStr,startTime: $eventStartTime")
                    // There is no else branch, so an unrecognised type does nothing and sends no
                    // reply, yet it is still logged as finished. "selectLoomModel" is an explicit
                    // no-op. "openMcpProjectSettings" and "openProjectMcpSettings" both call
                    // handleOpenMcpSettings with the project flag set to true. Most handlers get
                    // the raw object plus browser and requestId, but a few take only the object,
                    // only the browser, or nothing.
                    when (type) {
                        "webviewDidLaunch" -> handleWebviewDidLaunch(msgJsonObject, browser, requestId)
                        "newTask" -> handleNewTask(message, browser, requestId)
                        "askResponse" -> handleAskResponse(message, browser, requestId)
                        "customInstructions" -> handleCustomInstructions(msgJsonObject, browser, requestId)
                        "condenseTaskContextRequest" -> handleCondenseTaskContextRequest(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "alwaysAllowReadOnly" -> handleAlwaysAllowReadOnly(msgJsonObject, browser, requestId)
                        "alwaysAllowReadOnlyOutsideWorkspace" -> handleAlwaysAllowReadOnlyOutsideWorkspace(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "alwaysAllowWrite" -> handleAlwaysAllowWrite(msgJsonObject, browser, requestId)
                        "alwaysAllowWriteOutsideWorkspace" -> handleAlwaysAllowWriteOutsideWorkspace(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "alwaysAllowWriteProtected" -> handleAlwaysAllowWriteProtected(msgJsonObject, browser, requestId)
                        "writeDelayMs" -> handleWriteDelayMs(msgJsonObject, browser, requestId)
                        "alwaysAllowBrowser" -> handleAlwaysAllowBrowser(msgJsonObject, browser, requestId)
                        "alwaysAllowMcp" -> handleAlwaysAllowMcp(msgJsonObject, browser, requestId)
                        "alwaysAllowModeSwitch" -> handleAlwaysAllowModeSwitch(msgJsonObject, browser, requestId)
                        "alwaysAllowSubtasks" -> handleAlwaysAllowSubtasks(msgJsonObject, browser, requestId)
                        "alwaysAllowExecute" -> handleAlwaysAllowExecute(msgJsonObject, browser, requestId)
                        "alwaysAllowFollowupQuestions" -> handleAlwaysAllowFollowupQuestions(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "alwaysAllowUpdateTodoList" -> handleAlwaysAllowUpdateTodoList(msgJsonObject, browser, requestId)
                        "followupAutoApproveTimeoutMs" -> handleFollowupAutoApproveTimeoutMs(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "autoApprovalEnabled" -> handleAutoApprovalEnabled(msgJsonObject, browser, requestId)
                        "alwaysApproveResubmit" -> handleAlwaysApproveResubmit(msgJsonObject, browser, requestId)
                        "requestDelaySeconds" -> handleRequestDelaySeconds(msgJsonObject, browser, requestId)
                        "setReasoningBlockCollapsed" -> handleSetReasoningBlockCollapsed(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "terminalOutputLineLimit" -> handleTerminalOutputLineLimit(msgJsonObject, browser, requestId)
                        "terminalOutputCharacterLimit" -> handleTerminalOutputCharacterLimit(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "terminalShellIntegrationTimeout" -> handleTerminalShellIntegrationTimeout(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "terminalShellIntegrationDisabled" -> handleTerminalShellIntegrationDisabled(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "terminalCommandDelay" -> handleTerminalCommandDelay(msgJsonObject, browser, requestId)
                        "terminalPowershellCounter" -> handleTerminalPowershellCounter(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "terminalZshClearEolMark" -> handleTerminalZshClearEolMark(msgJsonObject, browser, requestId)
                        "terminalZshOhMy" -> handleTerminalZshOhMy(msgJsonObject, browser, requestId)
                        "terminalZshP10k" -> handleTerminalZshP10k(msgJsonObject, browser, requestId)
                        "terminalZdotdir" -> handleTerminalZdotdir(msgJsonObject, browser, requestId)
                        "terminalCompressProgressBar" -> handleTerminalCompressProgressBar(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "terminalCommandApiConfigId" -> handleTerminalCommandApiConfigId(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "allowedCommands" -> handleAllowedCommands(msgJsonObject, browser, requestId)
                        "deniedCommands" -> handleDeniedCommands(msgJsonObject, browser, requestId)
                        "openCustomModesSettings" -> handleOpenCustomModesSettings(msgJsonObject, browser, requestId)
                        "searchFiles" -> handleSearchFiles(msgJsonObject, browser, requestId)
                        "searchCommits" -> handleSearchCommits(msgJsonObject, browser, requestId)
                        "openFile" -> handleOpenFile(msgJsonObject, browser, requestId)
                        "openMention" -> handleOpenMention(msgJsonObject, browser, requestId)
                        "cancelTask" -> handleCancelTask(msgJsonObject, browser, requestId)
                        "allowedMaxRequests" -> handleAllowedMaxRequests(msgJsonObject, browser, requestId)
                        "allowedMaxCost" -> handleAllowedMaxCost(msgJsonObject, browser, requestId)
                        "autoCondenseContext" -> handleAutoCondenseContext(msgJsonObject, browser, requestId)
                        "autoCondenseContextPercent" -> handleAutoCondenseContextPercent(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "maxOpenTabsContext" -> handleMaxOpenTabsContext(msgJsonObject, browser, requestId)
                        "browserSettings" -> handleBrowserSettings(msgJsonObject, browser, requestId)
                        "enableCheckpoints" -> handleEnableCheckpoints(msgJsonObject, browser, requestId)
                        "clearTask" -> handleClearTask(browser)
                        "didShowAnnouncement" -> handleDidShowAnnouncement(msgJsonObject, browser, requestId)
                        "selectImages" -> handleSelectImages(msgJsonObject, browser, requestId)
                        "exportCurrentTask" -> handleExportCurrentTask(msgJsonObject, browser, requestId)
                        "showTaskWithId" -> handleShowTaskWithId(msgJsonObject, browser, requestId)
                        "showTaskTimeline" -> handleShowTaskTimeline(msgJsonObject, browser, requestId)
                        "deleteTaskWithId" -> handleDeleteTaskWithId(msgJsonObject, browser, requestId)
                        "deleteMultipleTasksWithIds" -> handleDeleteMultipleTasksWithIds(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "toggleTaskFavorite" -> handleToggleTaskFavorite(msgJsonObject, browser, requestId)
                        "exportTaskWithId" -> handleExportTaskWithId(msgJsonObject, browser, requestId)
                        "resetState" -> handleResetState(msgJsonObject, browser, requestId)
                        "requestOllamaModels" -> handleRequestOllamaModels(msgJsonObject, browser, requestId)
                        "updateTodoList" -> handleUpdateTodoList(msgJsonObject, browser, requestId)
                        "apiConfiguration" -> handleApiConfiguration(msgJsonObject, browser, requestId)
                        "upsertApiConfiguration" -> handleUpsertApiConfiguration(msgJsonObject, browser, requestId)
                        "deleteApiConfiguration" -> handleDeleteApiConfiguration(msgJsonObject, browser, requestId)
                        "renameApiConfiguration" -> handleRenameApiConfiguration(msgJsonObject, browser, requestId)
                        "loadApiConfiguration" -> handleLoadApiConfiguration(msgJsonObject, browser, requestId)
                        "getListApiConfiguration" -> handleGetListApiConfiguration(msgJsonObject, browser, requestId)
                        "loadApiConfigurationById" -> handleLoadApiConfigurationById(msgJsonObject, browser, requestId)
                        "saveApiConfiguration" -> handleSaveApiConfiguration(msgJsonObject, browser, requestId)
                        "refreshOpenRouterModels" -> handleRefreshOpenRouterModels(msgJsonObject, browser, requestId)
                        "refreshOpenAiModels" -> handleRefreshOpenAiModels(msgJsonObject, browser, requestId)
                        "requestVsCodeLmModels" -> handleRequestVsCodeLmModels(msgJsonObject, browser, requestId)
                        "openImage" -> handleOpenImage(msgJsonObject, browser, requestId)
                        "openMcpSettings" -> handleOpenMcpSettings(msgJsonObject, browser, requestId)
                        "openMcpProjectSettings" -> handleOpenMcpSettings(msgJsonObject, browser, requestId, true)
                        "copySystemPrompt" -> handleCopySystemPrompt(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "openExtensionSettings" -> handleOpenExtensionSettings(msgJsonObject, browser, requestId)
                        "accountLoginClicked" -> handleAccountLoginClicked(msgJsonObject, browser, requestId)
                        "accountLogoutClicked" -> handleAccountLogoutClicked(msgJsonObject, browser, requestId)
                        "updatePrompt" -> handleUpdatePrompt(msgJsonObject, browser, requestId)
                        "editMessage" -> handleEditMessage(msgJsonObject, browser, requestId)
                        "toggleToolAutoApprove" -> handleToggleToolAutoApprove(msgJsonObject, browser, requestId)
                        "togglePlanActMode" -> handleTogglePlanActMode(msgJsonObject, browser, requestId)
                        "mode" -> handleMode(msgJsonObject, browser, requestId)
                        "toggleMcpServer" -> handleToggleMcpServer(msgJsonObject, browser, requestId)
                        "refreshAllMcpServers" -> handleMcpRefreshAll(msgJsonObject, browser, requestId)
                        "refreshMcpServers" -> handleMcpRefresh(msgJsonObject, browser, requestId)
                        "checkpointRestore" -> handleCheckpointRestore(msgJsonObject, browser, requestId)
                        "checkpointDiff" -> handleCheckpointDiff(msgJsonObject, browser, requestId)
                        "enhancePrompt" -> handleEnhancePrompt(message, browser, requestId)
                        "getLatestState" -> handleGetLatestState(msgJsonObject, browser, requestId)
                        "getSystemPrompt" -> handleGetSystemPrompt(msgJsonObject, browser, requestId)
                        "copy" -> handleCopy(msgJsonObject, browser, requestId)
                        "exportMode" -> handleExportMode(msgJsonObject, browser, requestId)
                        "importMode" -> handleImportMode(msgJsonObject, browser, requestId)
                        "openProjectMcpSettings" -> handleOpenMcpSettings(msgJsonObject, browser, requestId, true)
                        "deleteMcpServer" -> handleDeleteMcpServer(msgJsonObject, browser, requestId)
                        "downloadMcp" -> handleDownloadMcp(msgJsonObject, browser, requestId)
                        "addRemoteServer" -> handleAddRemoteServer(msgJsonObject, browser, requestId)
                        "fetchLatestMcpServersFromHub" -> handleFetchLatestMcpServersFromHub(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "fetchMcpMarketplace" -> handleFetchMcpMarketplace(msgJsonObject, browser, requestId)
                        "silentlyRefreshMcpMarketplace" -> handleSilentlyRefreshMcpMarketplace(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "fetchMarketplaceData" -> handleFetchMarketplaceData(msgJsonObject, browser, requestId)
                        "installMarketplaceItem" -> handleInstallMarketplaceItem(msgJsonObject, browser, requestId)
                        "removeInstalledMarketplaceItem" -> handleRemoveInstalledMarketplaceItem(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "restartMcpServer" -> handleRestartMcpServer(msgJsonObject, browser, requestId)
                        "taskHistoryRequest" -> handleTaskHistoryRequest(msgJsonObject, browser, requestId)
                        "profileThresholds" -> handleProfileThresholds(msgJsonObject, browser, requestId)
                        "showMcpView" -> handleShowMcpView(msgJsonObject, browser, requestId)
                        "updateCustomMode" -> handleUpdateCustomMode(msgJsonObject, browser, requestId)
                        "deleteCustomMode" -> handleDeleteCustomMode(msgJsonObject, browser, requestId)
                        "taskCompletionViewChanges" -> handleTaskCompletionViewChanges(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "requestLmStudioModels" -> handleRequestLmStudioModels(msgJsonObject, browser, requestId)
                        "CoderiderAuth" -> handleCoderiderAuth(msgJsonObject, browser, requestId)
                        "subscribeEmail" -> handleSubscribeEmail(msgJsonObject, browser, requestId)
                        "toggleToolAlwaysAllow" -> handleToggleToolAlwaysAllow(msgJsonObject, browser, requestId)
                        "toggleToolEnabledForPrompt" -> handleToggleToolEnabledForPrompt(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "toggleWorkflow" -> handleToggleWorkflow(msgJsonObject)
                        "toggleRule" -> handleToggleRule(msgJsonObject)
                        "createRuleFile" -> handleCreateRuleFile(msgJsonObject)
                        "deleteRuleFile" -> handleDeleteRuleFile(msgJsonObject)
                        "language" -> handleLanguage(msgJsonObject, browser, requestId)
                        "selectLoomModel" -> {}
                        "ModelConfig" -> handleModelConfig(browser)
                        "checkRulesDirectory" -> handleCheckRulesDirectory(msgJsonObject, browser, requestId)
                        "refreshRules" -> handleRefreshRules()
                        "runCommand" -> handleRunCommand(msgJsonObject, browser, requestId)
                        "terminalOperation" -> handleTerminalOperation(msgJsonObject)
                        "allowVeryLargeReads" -> handleAllowVeryLargeReads(msgJsonObject, browser, requestId)
                        "maxDiagnosticMessages" -> handleMaxDiagnosticMessages(msgJsonObject, browser, requestId)
                        "includeDiagnosticMessages" -> handleIncludeDiagnosticMessages(
                            msgJsonObject,
                            browser,
                            requestId
                        )

                        "autoApprovalSettings" -> handleAutoApprovalSettings(msgJsonObject, browser, requestId)
                        "maxWorkspaceFiles" -> handleMaxWorkspaceFiles(msgJsonObject, browser, requestId)
                        "showRooIgnoredFiles" -> handleShowRooIgnoredFiles(msgJsonObject, browser, requestId)
                        "maxReadFileLine" -> handleMaxReadFileLine(msgJsonObject, browser, requestId)
                        "maxConcurrentFileReads" -> handleMaxConcurrentFileReads(msgJsonObject, browser, requestId)
                        "showAutoApproveMenu" -> handleShowAutoApproveMenu(msgJsonObject, browser, requestId)
                        "showFeedbackOptions" -> {
                            // getDesktop() throws on headless or unsupported platforms. That
                            // exception is caught by the Throwable handler below and reported
                            // through handleError.
                            val desktop = Desktop.getDesktop()
                            // If the platform cannot open a browser, this branch silently does
                            // nothing and sends no response to the webview.
                            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                                desktop.browse(URI("https://forum.vendor.example/forum.php?mod=forumdisplay&fid=17"))
                            }
                        }
                    }

                    // Reached only when the handler returned normally. A failing handler skips the
                    // end log and goes straight to the catch block.
                    val eventEndTime = System.currentTimeMillis()
                    // Elapsed time in milliseconds. For example, a start of 1000 and an end of
                    // 1250 give a duration of 250.
                    val duration = eventEndTime - eventStartTime

                    logger.debug("command: $type, requestId: $requestId, msg: $msgStr,endTime: $eventEndTime, duration: $duration")
                } catch (e: Throwable) {
                    // Printed to stderr in addition to the report below, so the stack trace
                    // survives even if the browser cannot show the error.
                    e.printStackTrace()
                    // The original type and requestId are passed along so the webview can match
                    // the error to the request that caused it. e.message may be null for
                    // exceptions created without a message.
                    handleError(
                        browser,
                        type,
                        requestId,
                        message = e.message
                    )
                }
            }
        )
    }

}
