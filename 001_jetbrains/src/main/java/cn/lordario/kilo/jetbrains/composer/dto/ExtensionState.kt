/*
 * Holds one mutable snapshot of the extension's state, which groups API configuration, chat
 * messages, task history, mode data, auto-approval flags and limits for files, diagnostics and
 * terminals. The class has no logic of its own. Callers read and assign its public properties
 * directly. The flat alwaysAllow flags and the autoApprovalSettings object are separate
 * properties, and nothing here keeps them consistent with each other.
 */
package cn.lordario.kilo.jetbrains.composer.dto

import cn.lordario.kilo.jetbrains.composer.config.AutoApprovalSettings
import cn.lordario.kilo.jetbrains.composer.mode.ComposerMode
import cn.lordario.kilo.jetbrains.composer.mode.CustomModePrompt
import java.util.concurrent.ConcurrentMap

/**
 * Nine parameters have no default, so every construction must supply them: version, clineMessages,
 * taskHistory, shouldShowAnnouncement, autoApprovalSettings, browserSettings, chatSettings,
 * isLoggedIn and platform. All other parameters fall back to their defaults. Because every
 * property is a var in a data class, equals and hashCode use the current values. An instance that
 * changes while it sits in a hash-based set or map can therefore no longer be found there. The
 * generated copy() is shallow, so a copy shares the same message list, history list and prompt map
 * as its source.
 */
data class ExtensionState(
    var version: String,
    var apiConfiguration: ApiConfiguration? = null,
    var customInstructions: String? = null,
    var customModePrompts: ConcurrentMap<String, CustomModePrompt>? = null,

    var uriScheme: String? = null,

    var currentTaskItem: HistoryItem? = null,
    var checkpointTrackerErrorMessage: String? = null,
    var clineMessages: MutableList<ClineMessage>,
    var taskHistory: MutableList<HistoryItem>,
    var shouldShowAnnouncement: Boolean,
    var autoApprovalSettings: AutoApprovalSettings,
    var browserSettings: BrowserSettings,
    var chatSettings: ChatSettings,
    var isLoggedIn: Boolean,
    var platform: Platform,
    var userInfo: UserInfo? = null,

    var mcpMarketplaceEnabled: Boolean? = null,
    var mode: String? = null,
    var showTaskTimeline: Boolean = true,

    var customModes: MutableList<ComposerMode>? = null,
    var hasSystemPromptOverride: Boolean? = null,

    var taskHistoryVersion: Int = 0,
    var lastShownAnnouncementId: String = "sep-2025-code-supernova",

    var cwd: String? = null,


    var autoApprovalEnabled: Boolean = false,

    var alwaysAllowReadOnly: Boolean = false,

    var alwaysAllowWrite: Boolean = false,

    var alwaysAllowExecute: Boolean = false,

    var alwaysAllowBrowser: Boolean = false,

    var alwaysAllowMcp: Boolean = false,

    var alwaysAllowModeSwitch: Boolean = false,

    var alwaysAllowSubtasks: Boolean = false,

    var alwaysAllowUpdateTodoList: Boolean = false,

    var alwaysAllowReadOnlyOutsideWorkspace: Boolean = false,

    var alwaysAllowWriteProtected: Boolean = false,

    var alwaysAllowWriteOutsideWorkspace: Boolean = false,
    var showAutoApproveMenu: Boolean = true,

    // Multiple config support
    var currentApiConfigName: String? = null,
    var listApiConfigMeta: List<Any>? = null,

    var alwaysApproveResubmit: Boolean = false,

    var alwaysAllowFollowupQuestions: Boolean = false,

    var allowedMaxRequests: Int? = null,
    var allowedMaxCost: Double? = null,

    var allowedCommands: MutableList<String>? = null,
    var deniedCommands: MutableList<String>? = null,

    var followupAutoApproveTimeoutMs: Int? = null,
    var requestDelaySeconds: Int = 5,

    var enableCheckpoints: Boolean = true,

    var maxOpenTabsContext: Int = 20,

    var maxWorkspaceFiles: Int = 200,

    var maxReadFileLine: Int = -1,

    var maxConcurrentFileReads: Int = 5,

    var showRooIgnoredFiles: Boolean = true,

    var allowVeryLargeReads: Boolean = false,

    var includeDiagnosticMessages: Boolean = true,

    var maxDiagnosticMessages: Int = 50,
    var autoCondenseContext: Boolean = true,
    var autoCondenseContextPercent: Int = 100,

    var terminalOutputLineLimit: Int = 500,
    var terminalOutputCharacterLimit: Int = 50000,
    var terminalCompressProgressBar: Boolean = true,

    var terminalShellIntegrationDisabled: Boolean? = null,

    var terminalShellIntegrationTimeout: Int = 4000,

    var terminalCommandDelay: Int? = null,

    var terminalPowershellCounter: Boolean? = null,

    var terminalZshClearEolMark: Boolean? = null,

    var terminalZshOhMy:Boolean = false,
    var terminalZshP10k:Boolean = false,
    var terminalZdotdir:Boolean = false,
    var terminalCommandApiConfigId: String = "",
    var reasoningBlockCollapsed:Boolean = true,

    var language: String? = null,
)
