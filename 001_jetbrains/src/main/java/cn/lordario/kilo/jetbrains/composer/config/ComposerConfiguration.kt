/*
 * Keeps the composer's user settings in one object that the IDE saves to and restores from an XML
 * file, and exposes them to the rest of the plugin as an application-level service. The platform
 * calls getState to save and loadState to restore, so the ComposerState held in config is the
 * single source of truth. Each property on the outer class reads and writes the field of the same
 * name on whichever ComposerState is current, so after loadState swaps the object they see the
 * loaded values. Auto-approval settings are kept as a JSON string and are decoded with Gson on
 * every read.
 */
package cn.lordario.kilo.jetbrains.composer.config

import cn.lordario.kilo.jetbrains.composer.mode.CustomModePrompt
import com.google.gson.Gson
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

/**
 * The name identifies this component in the platform's state store, and the storage path is where
 * its XML is written.
 */
@State(name = "coderider-kilo.ComposerConfiguration", storages = [Storage("coderider-kilo/composer-configure.xml")])
class ComposerConfiguration : PersistentStateComponent<ComposerConfiguration.ComposerState> {

    /**
     * Needs a no-argument constructor because both this class and the platform's deserializer
     * create instances; every field starts with a default, so a fresh instance is a complete
     * default configuration.
     */
    class ComposerState {
        // 自动审批配置（存储为 JSON 字符串）
        var autoApprovalSettingsJson: String = Gson().toJson(AutoApprovalSettings.DEFAULT)
        /**
         * No outer property wraps this map, nor mode, mcpMode, customInstructions, devflowPrompt
         * or dismissedNotificationIds, so callers reach them through config directly.
         */
        var customModePrompts: ConcurrentMap<String, CustomModePrompt> = ConcurrentHashMap()

        // 当前模式
        var mode: String = "code"
        var mcpMode: String? = "server-use-only"

        // 自定义指令:
        var customInstructions: String? = ""
        var devflowPrompt: String? = ""

        // 自动批准设置
        var alwaysAllowReadOnly: Boolean = false
        var alwaysAllowWrite: Boolean = false
        var alwaysAllowExecute: Boolean = false
        var alwaysAllowBrowser: Boolean = false
        var alwaysAllowMcp: Boolean = false
        var alwaysAllowModeSwitch: Boolean = false
        var alwaysAllowSubtasks: Boolean = false
        var alwaysAllowUpdateTodoList: Boolean = false
        var alwaysAllowReadOnlyOutsideWorkspace: Boolean = false
        var alwaysAllowWriteProtected: Boolean = false
        var alwaysAllowWriteOutsideWorkspace: Boolean = false
        /**
         * This is the only auto-approval flag that defaults to true; every alwaysAllow flag starts
         * false.
         */
        var autoApprovalEnabled: Boolean = true

        // 自动菜单
        var showAutoApproveMenu: Boolean = true
        var showTaskTimeline: Boolean = true

        // 其他设置
        var language: String? = null
        var currentApiConfigName: String? = null
        var listApiConfigMetaJson: String? = null
        var alwaysApproveResubmit: Boolean = false
        var alwaysAllowFollowupQuestions: Boolean = false
        /**
         * This field and the four after it default to null, and their outer properties pass null
         * through unchanged, so readers must handle an unset value.
         */
        var allowedMaxRequests: Int? = null
        var allowedMaxCost: Double? = null
        var allowedCommands: String? = null
        var deniedCommands: String? = null
        var followupAutoApproveTimeoutMs: Int? = null
        var requestDelaySeconds: Int = 5
        var enableCheckpoints: Boolean = true

        // 工作区上下文设置
        var maxOpenTabsContext: Int = 20
        var maxWorkspaceFiles: Int = 200
        /**
         * Defaults to -1, so code reading it gets a negative value unless the user sets one.
         */
        var maxReadFileLine: Int = -1
        var maxConcurrentFileReads: Int = 5
        var showRooIgnoredFiles: Boolean = true
        var allowVeryLargeReads: Boolean = false
        var includeDiagnosticMessages: Boolean = true
        var maxDiagnosticMessages: Int = 50
        /**
         * A Long, unlike the other numeric limits, so its outer property is typed Long as well.
         */
        var writeDelayMs: Long = 1000

        // 自动压缩上下文
        var autoCondenseContext: Boolean = true
        var autoCondenseContextPercent: Int = 100

        // 终端命令检测相关
        var terminalOutputLineLimit: Int = 500
        var terminalOutputCharacterLimit: Int = 50000
        var terminalCompressProgressBar: Boolean = true
        /**
         * This field, terminalCommandDelay, terminalPowershellCounter and terminalZshClearEolMark
         * are nullable with a null default, so null stays distinct from false or zero.
         */
        var terminalShellIntegrationDisabled: Boolean? = null
        var terminalShellIntegrationTimeout: Int = 4000
        var terminalCommandDelay: Int? = null
        var terminalPowershellCounter: Boolean? = null
        var terminalZshClearEolMark: Boolean? = null
        var terminalZshOhMy: Boolean = false
        var terminalZshP10k: Boolean = false
        var terminalZdotdir: Boolean = false
        /**
         * Defaults to an empty string rather than null, so readers get a non-null String even when
         * nothing is set.
         */
        var terminalCommandApiConfigId: String = ""

        // 推理摘要（think部分）折叠与展开设置
        var reasoningBlockCollapsed: Boolean = true

        /**
         * Null until something assigns a list, so callers must create it before adding IDs.
         */
        var dismissedNotificationIds: MutableList<String>? = null
    }

    /**
     * Returns the live object, not a copy, so a save writes whatever the forwarding setters last
     * stored.
     */
    override fun getState(): ComposerState {
        return config
    }

    /**
     * Replaces the reference instead of copying fields, so any code that kept the old
     * ComposerState from config keeps reading stale values.
     */
    override fun loadState(state: ComposerState) {
        this.config = state
    }

    /**
     * Holds defaults until loadState runs; because it is a public var, replacing it redirects
     * every forwarding property at once.
     */
    var config: ComposerState = ComposerState()

    companion object {
        // service() returns the application-wide instance, so every caller shares one
        // configuration.
        fun getInstance(): ComposerConfiguration {
            return service<ComposerConfiguration>()
        }

        val instance: ComposerConfiguration
            // Without the JvmName the getter would compile to getInstance() and clash with the
            // function above; with it, Java callers use instance().
            @JvmName("instance") get() = getInstance()
    }

    /**
     * Each read parses the stored JSON into a new object, so changing that object's fields is not
     * persisted. Callers must assign it back, for example settings = autoApprovalSettings, change
     * settings, then autoApprovalSettings = settings, which re-serializes into
     * autoApprovalSettingsJson.
     */
    var autoApprovalSettings: AutoApprovalSettings
        get() {
            return Gson().fromJson(config.autoApprovalSettingsJson, AutoApprovalSettings::class.java)
        }
        set(value) {
            config.autoApprovalSettingsJson = Gson().toJson(value)
        }

    /**
     * This and every property below forward straight to config with no validation, clamping or
     * change notification, so any value a caller assigns is what gets saved.
     */
    var autoApprovalEnabled: Boolean
        get() = config.autoApprovalEnabled
        set(value) {
            config.autoApprovalEnabled = value
        }

    /**
     * The alwaysAllow properties mirror the state flags one for one; each defaults to false until
     * the user enables it.
     */
    var alwaysAllowReadOnly: Boolean
        get() = config.alwaysAllowReadOnly
        set(value) { config.alwaysAllowReadOnly = value }

    var alwaysAllowWrite: Boolean
        get() = config.alwaysAllowWrite
        set(value) { config.alwaysAllowWrite = value }

    var alwaysAllowExecute: Boolean
        get() = config.alwaysAllowExecute
        set(value) { config.alwaysAllowExecute = value }

    var alwaysAllowBrowser: Boolean
        get() = config.alwaysAllowBrowser
        set(value) { config.alwaysAllowBrowser = value }

    var alwaysAllowMcp: Boolean
        get() = config.alwaysAllowMcp
        set(value) { config.alwaysAllowMcp = value }

    var alwaysAllowModeSwitch: Boolean
        get() = config.alwaysAllowModeSwitch
        set(value) { config.alwaysAllowModeSwitch = value }

    var alwaysAllowSubtasks: Boolean
        get() = config.alwaysAllowSubtasks
        set(value) { config.alwaysAllowSubtasks = value }

    var alwaysAllowUpdateTodoList: Boolean
        get() = config.alwaysAllowUpdateTodoList
        set(value) { config.alwaysAllowUpdateTodoList = value }

    var alwaysAllowReadOnlyOutsideWorkspace: Boolean
        get() = config.alwaysAllowReadOnlyOutsideWorkspace
        set(value) { config.alwaysAllowReadOnlyOutsideWorkspace = value }

    var alwaysAllowWriteProtected: Boolean
        get() = config.alwaysAllowWriteProtected
        set(value) { config.alwaysAllowWriteProtected = value }

    var alwaysAllowWriteOutsideWorkspace: Boolean
        get() = config.alwaysAllowWriteOutsideWorkspace
        set(value) { config.alwaysAllowWriteOutsideWorkspace = value }

    var showAutoApproveMenu: Boolean
        get() = config.showAutoApproveMenu
        set(value) { config.showAutoApproveMenu = value }

    var showTaskTimeline: Boolean
        get() = config.showTaskTimeline
        set(value) { config.showTaskTimeline = value }

    var language: String?
        get() = config.language
        set(value) { config.language = value }

    var currentApiConfigName: String?
        get() = config.currentApiConfigName
        set(value) { config.currentApiConfigName = value }

    var listApiConfigMetaJson: String?
        get() = config.listApiConfigMetaJson
        set(value) { config.listApiConfigMetaJson = value }

    var alwaysApproveResubmit: Boolean
        get() = config.alwaysApproveResubmit
        set(value) { config.alwaysApproveResubmit = value }

    var alwaysAllowFollowupQuestions: Boolean
        get() = config.alwaysAllowFollowupQuestions
        set(value) { config.alwaysAllowFollowupQuestions = value }

    /**
     * Assigning null clears the stored limit, because the setter writes the nullable value as is.
     */
    var allowedMaxRequests: Int?
        get() = config.allowedMaxRequests
        set(value) { config.allowedMaxRequests = value }

    var allowedMaxCost: Double?
        get() = config.allowedMaxCost
        set(value) { config.allowedMaxCost = value }

    var allowedCommands: String?
        get() = config.allowedCommands
        set(value) { config.allowedCommands = value }

    var deniedCommands: String?
        get() = config.deniedCommands
        set(value) { config.deniedCommands = value }

    var followupAutoApproveTimeoutMs: Int?
        get() = config.followupAutoApproveTimeoutMs
        set(value) { config.followupAutoApproveTimeoutMs = value }

    /**
     * Any Int is accepted, including zero or negative values; the default of 5 applies only to a
     * fresh state.
     */
    var requestDelaySeconds: Int
        get() = config.requestDelaySeconds
        set(value) { config.requestDelaySeconds = value }

    var enableCheckpoints: Boolean
        get() = config.enableCheckpoints
        set(value) { config.enableCheckpoints = value }

    /**
     * These workspace limits keep their state defaults, 20 tabs and 200 files, until a setter
     * changes them.
     */
    var maxOpenTabsContext: Int
        get() = config.maxOpenTabsContext
        set(value) { config.maxOpenTabsContext = value }

    var maxWorkspaceFiles: Int
        get() = config.maxWorkspaceFiles
        set(value) { config.maxWorkspaceFiles = value }

    var maxReadFileLine: Int
        get() = config.maxReadFileLine
        set(value) { config.maxReadFileLine = value }

    var maxConcurrentFileReads: Int
        get() = config.maxConcurrentFileReads
        set(value) { config.maxConcurrentFileReads = value }

    var showRooIgnoredFiles: Boolean
        get() = config.showRooIgnoredFiles
        set(value) { config.showRooIgnoredFiles = value }

    var allowVeryLargeReads: Boolean
        get() = config.allowVeryLargeReads
        set(value) { config.allowVeryLargeReads = value }

    var includeDiagnosticMessages: Boolean
        get() = config.includeDiagnosticMessages
        set(value) { config.includeDiagnosticMessages = value }

    /**
     * Declared before maxDiagnosticMessages, unlike the field order in ComposerState; the order of
     * properties has no effect on what is saved.
     */
    var writeDelayMs: Long
        get() = config.writeDelayMs
        set(value) { config.writeDelayMs = value }

    var maxDiagnosticMessages: Int
        get() = config.maxDiagnosticMessages
        set(value) { config.maxDiagnosticMessages = value }

    var autoCondenseContext: Boolean
        get() = config.autoCondenseContext
        set(value) { config.autoCondenseContext = value }

    /**
     * Not clamped to a range, so a value above 100 or below 0 is stored as given.
     */
    var autoCondenseContextPercent: Int
        get() = config.autoCondenseContextPercent
        set(value) { config.autoCondenseContextPercent = value }

    var terminalOutputLineLimit: Int
        get() = config.terminalOutputLineLimit
        set(value) { config.terminalOutputLineLimit = value }

    var terminalOutputCharacterLimit: Int
        get() = config.terminalOutputCharacterLimit
        set(value) { config.terminalOutputCharacterLimit = value }

    var terminalCompressProgressBar: Boolean
        get() = config.terminalCompressProgressBar
        set(value) { config.terminalCompressProgressBar = value }

    /**
     * Keeps the nullable type of its field, so callers can tell unset (null) apart from an
     * explicit false.
     */
    var terminalShellIntegrationDisabled: Boolean?
        get() = config.terminalShellIntegrationDisabled
        set(value) { config.terminalShellIntegrationDisabled = value }

    var terminalShellIntegrationTimeout: Int
        get() = config.terminalShellIntegrationTimeout
        set(value) { config.terminalShellIntegrationTimeout = value }

    var terminalCommandDelay: Int?
        get() = config.terminalCommandDelay
        set(value) { config.terminalCommandDelay = value }

    var terminalPowershellCounter: Boolean?
        get() = config.terminalPowershellCounter
        set(value) { config.terminalPowershellCounter = value }

    var terminalZshClearEolMark: Boolean?
        get() = config.terminalZshClearEolMark
        set(value) { config.terminalZshClearEolMark = value }

    var terminalZshOhMy: Boolean
        get() = config.terminalZshOhMy
        set(value) { config.terminalZshOhMy = value }

    var terminalZshP10k: Boolean
        get() = config.terminalZshP10k
        set(value) { config.terminalZshP10k = value }

    var terminalZdotdir: Boolean
        get() = config.terminalZdotdir
        set(value) { config.terminalZdotdir = value }

    /**
     * Never null; an empty string is what a fresh state holds.
     */
    var terminalCommandApiConfigId: String
        get() = config.terminalCommandApiConfigId
        set(value) { config.terminalCommandApiConfigId = value }

    /**
     * Like the others, the value takes effect for readers at once, because the getter reads config
     * on every call rather than caching it.
     */
    var reasoningBlockCollapsed: Boolean
        get() = config.reasoningBlockCollapsed
        set(value) { config.reasoningBlockCollapsed = value }

}
