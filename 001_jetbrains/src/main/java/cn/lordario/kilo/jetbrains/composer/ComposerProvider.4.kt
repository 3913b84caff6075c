package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.dto.ProviderState
import cn.lordario.kilo.jetbrains.composer.mode.ComposerMode
import cn.lordario.kilo.jetbrains.composer.mode.ComposerModeManager
import cn.lordario.kilo.jetbrains.composer.rules.RuleService
import cn.lordario.kilo.jetbrains.composer.service.TerminalService
import com.google.gson.JsonObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser

/**
 * Handlers that process incoming webview messages for terminal operations,
 * custom modes, rule files, workflows and task context condensing.
 */
@Service(Service.Level.PROJECT)
class ComposerProvider(
    val project: Project
) {

    val logger: Logger

    // Map<taskId, Composer>
    private var composerMap: Map<String, Composer> = mutableMapOf()
    private val modeManager: ComposerModeManager

    init {
        logger = project.service<Logger>()
        modeManager = project.service<ComposerModeManager>()
    }

    private fun handleTerminalOperation(msgJsonObject: JsonObject) {
        val operation = msgJsonObject.get("terminalOperation")?.asString

        // A missing or blank operation is ignored without a log entry.
        if (operation.isNullOrBlank()) return

        try {
            val terminalService = project.service<TerminalService>()
            terminalService.handleTerminalOperation(operation)
        } catch (e: Exception) {
            // Terminal failures are logged and swallowed, so the webview gets no error reply.
            logger.warn("handleTerminalOperation failed: ${e.message}")
        }
    }
    private suspend fun handleDeleteCustomMode(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val slug = msgJsonObject.get("slug")?.takeUnless { it.isJsonNull }?.asString ?: return
        // An unknown slug ends handling with no reply to the webview, even when checkOnly is set.
        val deletedMode = modeManager.getCustomModeBySlug(slug) ?: return
        val checkOnly = msgJsonObject.get("checkOnly")?.takeUnless { it.isJsonNull }?.asBoolean ?: false

        // A check-only request just echoes the slug back and leaves the mode, its rule files and
        // the state untouched.
        if (checkOnly) {
            postMessageToWebview(
                mapOf(
                    "type" to "deleteCustomModeCheck",
                    "slug" to slug,
                )
            )
            return
        }

        // Clean up custom rule files if any
        val modeRulePath = modeManager.getModeRuleDirectory(deletedMode)
        // The rule directory is resolved from deletedMode before the mode is removed, and its
        // files are deleted only after the mode entry itself is gone.
        modeManager.deleteCustomMode(slug)

        // Delete rule file
        if (modeRulePath.toFile().exists()) {
            modeRulePath.toFile().deleteRecursively()
        }

        // Push new mode list to WebView so the dropdown updates
        val customModes = modeManager.getAllCustomModes()
        // The pushed state always reports mode "code", whichever mode was active before the
        // deletion.
        postMessageToWebview(
            mapOf(
                "type" to "state",
                "state" to ProviderState(
                    customModes = customModes,
                    mode = "code"
                )
            )
        )
    }

    /**
     * Handle exportMode message - export a mode to YAML file
     */
    private fun handleExportMode(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val slug = msgJsonObject.get("slug")?.takeUnless { it.isJsonNull }?.asString ?: return
        // Try to get mode (custom mode or default mode)
        val mode: ComposerMode? = modeManager.getModeBySlug(slug)

        if (mode == null) {
            return
        }

        // The mode may be a custom or a default one; an unknown slug returns without a reply.
        launchInIOScope(exportModeBlock(this, mode, slug, browser, requestId))
    }

    /**
     * Handle createRuleFile message - create a new rule file
     */
    private fun handleCreateRuleFile(msgJsonObject: JsonObject) {
        val filename = msgJsonObject.get("filename")?.takeUnless { it.isJsonNull }?.asString
        // Missing flags default to a project-level file of type "rule".
        val isGlobal = msgJsonObject.get("isGlobal")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
        val ruleType = msgJsonObject.get("ruleType")?.takeUnless { it.isJsonNull }?.asString ?: "rule"

        if (filename.isNullOrBlank()) {
            logger.warn("createRuleFile: missing filename")
            return
        }

        // Creating the file and refreshing run in one IO task, so a failure in either is logged
        // once and never reaches the caller.
        launchInIOScope {
            try {
                val ruleService = project.service<RuleService>()
                ruleService.createRuleFile(filename, isGlobal, ruleType)
                // Refresh rules after creating new file
                handleRefreshRules()
            } catch (e: Exception) {
                logger.error("Failed to create rule file", e)
            }
        }
    }

    /**
     * Handle toggleRule message - toggle a single rule file enabled/disabled
     */
    private fun handleToggleRule(msgJsonObject: JsonObject) {
        val rulePath = msgJsonObject.get("rulePath")?.takeUnless { it.isJsonNull }?.asString ?: return
        // Read enabled state from WebView message
        val enabled = msgJsonObject.get("enabled")?.takeUnless { it.isJsonNull }?.asBoolean
            ?: return
        val isGlobal = msgJsonObject.get("isGlobal")?.takeUnless { it.isJsonNull }?.asBoolean ?: false

        val ruleService = project.service<RuleService>()
        // Unlike file creation, the toggle and the following refresh run on the calling thread.
        ruleService.toggleRule(rulePath, enabled, isGlobal)

        // Refresh rules after toggling
        handleRefreshRules()
    }

    /**
     * Handle toggleWorkflow message - toggle a single workflow file enabled/disabled
     * If workflowPath is missing, rulePath is used instead
     */
    private fun handleToggleWorkflow(msgJsonObject: JsonObject) {
        // Accept both workflowPath and rulePath
        val workflowPath = msgJsonObject.get("workflowPath")?.takeUnless { it.isJsonNull }?.asString
            ?: msgJsonObject.get("rulePath")?.takeUnless { it.isJsonNull }?.asString ?: return
        // As with rules, a toggle without an explicit enabled value is ignored.
        val enabled = msgJsonObject.get("enabled")?.takeUnless { it.isJsonNull }?.asBoolean
            ?: return
        val isGlobal = msgJsonObject.get("isGlobal")?.takeUnless { it.isJsonNull }?.asBoolean ?: false

        val ruleService = project.service<RuleService>()
        ruleService.toggleWorkflow(workflowPath, enabled, isGlobal)

        // Refresh rules after toggling
        handleRefreshRules()
    }

    /**
     * Handle deleteRuleFile message - delete a rule file
     */
    private fun handleDeleteRuleFile(msgJsonObject: JsonObject) {
        val rulePath = msgJsonObject.get("rulePath")?.takeUnless { it.isJsonNull }?.asString ?: return

        val ruleService = project.service<RuleService>()
        ruleService.deleteRuleFile(rulePath)

        // Refresh rules after deletion
        handleRefreshRules()
    }

    /**
     * Handle refreshRules message - refresh rules data and send to webview
     */
    private fun handleRefreshRules() {
        val ruleService = project.service<RuleService>()
        val data = ruleService.buildRulesData()
        // Every rule change ends here, so the webview always receives the full rebuilt rules data
        // rather than a delta.
        postMessageToWebview(data)
    }

    /**
     * Handle importMode message - import a mode from YAML file
     */
    private fun handleImportMode(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        // Imports go to "project" unless the message names another source.
        val source = msgJsonObject.get("source")?.takeUnless { it.isJsonNull }?.asString ?: "project"

        // Must run on EDT - ApplicationManager.getApplication().invokeLater ensures EDT
        ApplicationManager.getApplication().invokeLater {
            val fileChooser = FileChooserFactory.getInstance().createFileChooser(
                FileSaverDescriptor("Import Mode", "Import Mode from YAML file", "yaml"),
                project,
                null
            )
            // An empty selection means the dialog was dismissed, so the webview gets a failed
            // importModeResult with error "cancelled" and no import starts.
            val files = fileChooser.choose(project)

            if (files.isEmpty()) {
                postMessageToWebview(
                    mapOf(
                        "type" to "importModeResult",
                        "success" to false,
                        "error" to "cancelled"
                    )
                )
                return@invokeLater
            }

            // File chooser returned successfully, transition to IO scope for file I/O.
            launchInIOScope(importModeBlock(files, this, source))
        }
    }

    /**
     * Handle condenseTaskContextRequest message
     * Executes context condensing for the specified task
     */
    private suspend fun handleCondenseTaskContextRequest(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        // The task id arrives in the "text" field.
        val taskId = msgJsonObject.get("text")?.takeUnless { it.isJsonNull }?.asString

        if (taskId != null) {
            val composer = composerMap[taskId]
            composer?.condenseContext()
        }

        // The response is always sent, even when taskId is null or no composer matches it; "text"
        // echoes the id as received.
        postMessageToWebview(
            mapOf(
                "type" to "condenseTaskContextResponse",
                "text" to taskId
            )
        )
    }

}
