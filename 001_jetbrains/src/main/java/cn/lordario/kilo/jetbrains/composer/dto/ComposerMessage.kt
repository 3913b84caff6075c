/*
 * Describes one flat message shape plus a long list of string labels for it. ComposerMessage pairs
 * a required type string with fourteen optional payload properties, each defaulting to null. The
 * top-level constants, most prefixed TYPE_, are plain String values. Nothing here ties a given
 * type value to the properties that must be set, so that rule is kept by whoever builds and reads
 * a message. The constants are compile-time const vals inlined where used, so any comparison
 * against them is exact, case-sensitive String equality.
 */
package cn.lordario.kilo.jetbrains.composer.dto

import cn.lordario.kilo.jetbrains.composer.config.AutoApprovalSettings

/**
 * Being a data class, equals, hashCode, copy and toString cover all fifteen properties, so two
 * messages with the same type but different text are unequal. Because every property but type
 * defaults to null, ComposerMessage(type = TYPE_NEW_TASK) is valid and leaves the rest absent. The
 * Boolean? properties therefore have three states, where null means not sent rather than false.
 * number is a String?, so it is parsed, if at all, outside this class, and bad text is not
 * rejected here. For images, null and an empty list are different values.
 */
data class ComposerMessage(
    val type: String,
    val text: String? = null,
    val disabled: Boolean? = null,
    val askResponse: String? = null,
    val apiConfiguration: ApiConfiguration? = null,
    val images: List<String>? = null,
    val bool: Boolean? = null,
    val number: String? = null,
    val autoApprovalSettings: AutoApprovalSettings? = null,
    val browserSettings: BrowserSettings? = null,
    val chatSettings: ChatSettings? = null,
    val chatContent: ChatContent? = null,
    val mcpId: String? = null,
    val serverName: String? = null,
    val autoApprove: Boolean? = null
)

/**
 * The type value apiConfiguration has the same text as the apiConfiguration property, but the
 * compiler does not link them, so renaming one leaves the other unchanged.
 */
const val TYPE_API_CONFIGURATION = "apiConfiguration"
/**
 * A const val is copied into each call site at compile time, so code compiled elsewhere keeps the
 * old text until it is rebuilt. These values can also serve as when-branch labels. From Java they
 * appear as static final fields on ComposerMessageKt.
 */
const val TYPE_CUSTOM_INSTRUCTIONS = "customInstructions"
const val TYPE_WEBVIEW_DID_LAUNCH = "webviewDidLaunch"
const val TYPE_NEW_TASK = "newTask"
const val TYPE_ASK_RESPONSE = "askResponse"
const val TYPE_RUN_COMMAND = "runCommand"
const val TYPE_CLEAR_TASK = "clearTask"
const val TYPE_DID_SHOW_ANNOUNCEMENT = "didShowAnnouncement"
const val TYPE_SELECT_IMAGES = "selectImages"
const val TYPE_EXPORT_CURRENT_TASK = "exportCurrentTask"
const val TYPE_SHOW_TASK_WITH_ID = "showTaskWithId"
const val TYPE_DELETE_TASK_WITH_ID = "deleteTaskWithId"
const val TYPE_EXPORT_TASK_WITH_ID = "exportTaskWithId"
const val TYPE_RESET_STATE = "resetState"
const val TYPE_REQUEST_OLLAMA_MODELS = "requestOllamaModels"
const val TYPE_REQUEST_LM_STUDIO_MODELS = "requestLmStudioModels"
const val TYPE_OPEN_IMAGE = "openImage"
const val TYPE_OPEN_FILE = "openFile"
const val TYPE_OPEN_MENTION = "openMention"
const val TYPE_CANCEL_TASK = "cancelTask"
const val TYPE_REFRESH_OPEN_ROUTER_MODELS = "refreshOpenRouterModels"
const val TYPE_REFRESH_OPEN_AI_MODELS = "refreshOpenAiModels"
const val TYPE_OPEN_MCP_SETTINGS = "openMcpSettings"
/**
 * openMcpProjectSettings and openProjectMcpSettings differ only in word order and are two separate
 * values, so a message matches only the one spelled exactly.
 */
const val TYPE_OPEN_MCP_PROJECT_SETTINGS = "openMcpProjectSettings"
const val TYPE_OPEN_PROJECT_MCP_SETTINGS = "openProjectMcpSettings"
const val TYPE_REFRESH_MCP_SERVERS = "refreshMcpServers"
const val TYPE_RESTART_MCP_SERVER = "restartMcpServer"
const val TYPE_DELETE_MCP_SERVER = "deleteMcpServer"
/**
 * As with apiConfiguration, autoApprovalSettings and browserSettings each share their text with a
 * ComposerMessage property, and each stays an independent string.
 */
const val TYPE_AUTO_APPROVAL_SETTINGS = "autoApprovalSettings"
const val TYPE_BROWSER_SETTINGS = "browserSettings"
const val TYPE_TOGGLE_PLAN_ACT_MODE = "togglePlanActMode"
const val TYPE_CHECKPOINT_DIFF = "checkpointDiff"
const val TYPE_CHECKPOINT_RESTORE = "checkpointRestore"
const val TYPE_TASK_COMPLETION_VIEW_CHANGES = "taskCompletionViewChanges"
const val TYPE_OPEN_EXTENSION_SETTINGS = "openExtensionSettings"
const val TYPE_REQUEST_VS_CODE_LM_MODELS = "requestVsCodeLmModels"
const val TYPE_TOGGLE_TOOL_AUTO_APPROVE = "toggleToolAutoApprove"
const val TYPE_TOGGLE_MCP_SERVER = "toggleMcpServer"
const val TYPE_GET_LATEST_STATE = "getLatestState"
const val TYPE_ACCOUNT_LOGIN_CLICKED = "accountLoginClicked"
const val TYPE_ACCOUNT_LOGOUT_CLICKED = "accountLogoutClicked"
const val TYPE_SUBSCRIBE_EMAIL = "subscribeEmail"
const val TYPE_FETCH_MCP_MARKETPLACE = "fetchMcpMarketplace"
const val TYPE_DOWNLOAD_MCP = "downloadMcp"
const val TYPE_SILENTLY_REFRESH_MCP_MARKETPLACE = "silentlyRefreshMcpMarketplace"
const val TYPE_FETCH_MARKETPLACE_DATA = "fetchMarketplaceData"
const val TYPE_SEARCH_COMMITS = "searchCommits"
const val TYPE_SHOW_MCP_VIEW = "showMcpView"
const val TYPE_FETCH_LATEST_MCP_SERVERS_FROM_HUB = "fetchLatestMcpServersFromHub"
/**
 * These two values start with a capital letter, unlike most others here, and matching is
 * case-sensitive, so modelConfig would not equal TYPE_MODEL_CONFIG.
 */
const val TYPE_MODEL_CONFIG = "ModelConfig"
const val TYPE_CODERIDER_AUTH = "CoderiderAuth"
const val TYPE_SELECT_LOOM_MODEL = "selectLoomModel"

/**
 * copy is also the start of copySystemPrompt, so telling the two apart takes full equality, not a
 * prefix check.
 */
const val TYPE_COPY = "copy"
const val TYPE_ADD_REMOTE_SERVER = "addRemoteServer"

// Bottom Bar Actions
const val CLINE_ASK_RESPONSE_YES = "yesButtonClicked"
/**
 * These three are plain strings, the same type as the askResponse property, but no enum limits
 * what a message carries there, so any other string compiles as well.
 */
const val CLINE_ASK_RESPONSE_NO = "noButtonClicked"
const val CLINE_ASK_RESPONSE_MESSAGE = "messageResponse"

// Checkpoint actions
const val CLINE_CHECKPOINT_RESTORE_TASK = "task"
/**
 * taskAndWorkspace is its own value and is not built from task and workspace, so a check for
 * either of those alone does not match it.
 */
const val CLINE_CHECKPOINT_RESTORE_WORKSPACE = "workspace"
const val CLINE_CHECKPOINT_RESTORE_TASK_AND_WORKSPACE = "taskAndWorkspace"

const val TYPE_MODE = "mode"

const val TYPE_OPEN_EXTERNAL = "openExternal"
const val TYPE_OPEN_KEYBOARD_SHORTCUTS = "openKeyboardShortcuts"
const val TYPE_OPEN_GLOBAL_KEYBINDINGS = "openGlobalKeybindings"
/**
 * These spell VSCode with a capital S and C, while TYPE_REQUEST_VS_CODE_LM_MODELS uses
 * requestVsCodeLmModels. Each must be matched with its own casing.
 */
const val TYPE_UPDATE_VSCODE_SETTING = "updateVSCodeSetting"
const val TYPE_GET_VSCODE_SETTING = "getVSCodeSetting"
const val TYPE_SHOW_SYSTEM_NOTIFICATION = "showSystemNotification"
const val TYPE_SYSTEM_NOTIFICATIONS_ENABLED = "systemNotificationsEnabled"

// Context condensing types
const val TYPE_CONDENSE = "condense"
/**
 * condense is a prefix of condenseTaskContextRequest, so a startsWith test on condense would match
 * both, whereas equality keeps them apart.
 */
const val TYPE_CONDENSE_TASK_CONTEXT_REQUEST = "condenseTaskContextRequest"

// Task management types
const val TYPE_DELETE_MULTIPLE_TASKS_WITH_IDS = "deleteMultipleTasksWithIds"
const val TYPE_SHARE_CURRENT_TASK = "shareCurrentTask"
const val TYPE_TASK_HISTORY_REQUEST = "taskHistoryRequest"
const val TYPE_TASKS_BY_ID_REQUEST = "tasksByIdRequest"
const val TYPE_TOGGLE_TASK_FAVORITE = "toggleTaskFavorite"
const val TYPE_SEE_NEW_CHANGES = "seeNewChanges"

// Task sync types
const val TYPE_TASK_SYNC_ENABLED = "taskSyncEnabled"
/**
 * deleteMessage and editMessage are prefixes of their Confirm partners, which makes four distinct
 * values that equality keeps separate.
 */
const val TYPE_DELETE_MESSAGE = "deleteMessage"
const val TYPE_DELETE_MESSAGE_CONFIRM = "deleteMessageConfirm"
const val TYPE_EDIT_MESSAGE = "editMessage"
const val TYPE_SUBMIT_EDITED_MESSAGE = "submitEditedMessage"
const val TYPE_EDIT_MESSAGE_CONFIRM = "editMessageConfirm"
// Message queue types
const val TYPE_QUEUE_MESSAGE = "queueMessage"
const val TYPE_REMOVE_QUEUED_MESSAGE = "removeQueuedMessage"
const val TYPE_EDIT_QUEUED_MESSAGE = "editQueuedMessage"

// Text insertion types
const val TYPE_INSERT_TEXT_TO_CHAT_AREA = "insertTextToChatArea"
const val TYPE_INSERT_TEXT_INTO_TEXTAREA = "insertTextIntoTextarea"

// Model management types
const val TYPE_FLUSH_ROUTER_MODELS = "flushRouterModels"
const val TYPE_REQUEST_ROUTER_MODELS = "requestRouterModels"
const val TYPE_REQUEST_OPENAI_MODELS = "requestOpenAiModels"
const val TYPE_REQUEST_HUGGING_FACE_MODELS = "requestHuggingFaceModels"
const val TYPE_MODEL_LIST = "modelList"

// Configuration update types
const val TYPE_ENHANCEMENT_API_CONFIG_ID = "enhancementApiConfigId"
const val TYPE_COMMIT_MESSAGE_API_CONFIG_ID = "commitMessageApiConfigId"

const val TYPE_TERMINAL_COMMAND_API_CONFIG_ID = "terminalCommandApiConfigId"
const val TYPE_CONDENSING_API_CONFIG_ID = "condensingApiConfigId"
const val TYPE_UPDATE_CONDENSING_PROMPT = "updateCondensingPrompt"
const val TYPE_ENHANCE_PROMPT = "enhancePrompt"
const val TYPE_INCLUDE_TASK_HISTORY_IN_ENHANCE = "includeTaskHistoryInEnhance"

// API configuration management types
const val TYPE_SAVE_API_CONFIGURATION = "saveApiConfiguration"
const val TYPE_UPSERT_API_CONFIGURATION = "upsertApiConfiguration"
const val TYPE_RENAME_API_CONFIGURATION = "renameApiConfiguration"
const val TYPE_LOAD_API_CONFIGURATION = "loadApiConfiguration"
const val TYPE_LOAD_API_CONFIGURATION_BY_ID = "loadApiConfigurationById"

const val TYPE_DELETE_API_CONFIGURATION = "deleteApiConfiguration"
const val TYPE_GET_LIST_API_CONFIGURATION = "getListApiConfiguration"
const val TYPE_TOGGLE_API_CONFIG_PIN = "toggleApiConfigPin"

// Auto-approval configuration types
const val TYPE_ALWAYS_ALLOW_READ_ONLY = "alwaysAllowReadOnly"
const val TYPE_ALWAYS_ALLOW_READ_ONLY_OUTSIDE_WORKSPACE = "alwaysAllowReadOnlyOutsideWorkspace"
const val TYPE_ALWAYS_ALLOW_WRITE = "alwaysAllowWrite"
const val TYPE_ALWAYS_ALLOW_WRITE_OUTSIDE_WORKSPACE = "alwaysAllowWriteOutsideWorkspace"
const val TYPE_ALWAYS_ALLOW_WRITE_PROTECTED = "alwaysAllowWriteProtected"
const val TYPE_ALWAYS_ALLOW_EXECUTE = "alwaysAllowExecute"
const val TYPE_ALWAYS_ALLOW_BROWSER = "alwaysAllowBrowser"
const val TYPE_ALWAYS_ALLOW_MCP = "alwaysAllowMcp"
const val TYPE_ALWAYS_ALLOW_MODE_SWITCH = "alwaysAllowModeSwitch"
const val TYPE_ALWAYS_ALLOW_SUBTASKS = "alwaysAllowSubtasks"
const val TYPE_ALWAYS_ALLOW_UPDATE_TODO_LIST = "alwaysAllowUpdateTodoList"

const val TYPE_ALLOWED_MAX_REQUESTS = "allowedMaxRequests"
const val TYPE_ALLOWED_MAX_COST = "allowedMaxCost"
const val TYPE_AUTO_CONDENSE_CONTEXT = "autoCondenseContext"
/**
 * autoCondenseContext is a prefix of autoCondenseContextPercent, and the two remain distinct under
 * equality.
 */
const val TYPE_AUTO_CONDENSE_CONTEXT_PERCENT = "autoCondenseContextPercent"
const val TYPE_ALWAYS_APPROVE_RESUBMIT = "alwaysApproveResubmit"
// Additional auto-approval types
const val TYPE_FOLLOWUP_AUTO_APPROVE_TIMEOUT_MS = "followupAutoApproveTimeoutMs"
const val TYPE_ALWAYS_ALLOW_FOLLOWUP_QUESTIONS = "alwaysAllowFollowupQuestions"

// Request delay settings
const val TYPE_REQUEST_DELAY_SECONDS = "requestDelaySeconds"

// Command execution settings
const val TYPE_ALLOWED_COMMANDS = "allowedCommands"
const val TYPE_DENIED_COMMANDS = "deniedCommands"
const val TYPE_DIAGNOSTICS_ENABLED = "diagnosticsEnabled"

// Terminal configuration types
const val TYPE_TERMINAL_OPERATION = "terminalOperation"
const val TYPE_TERMINAL_OUTPUT_LINE_LIMIT = "terminalOutputLineLimit"
const val TYPE_TERMINAL_OUTPUT_CHARACTER_LIMIT = "terminalOutputCharacterLimit"
const val TYPE_TERMINAL_SHELL_INTEGRATION_TIMEOUT = "terminalShellIntegrationTimeout"
const val TYPE_TERMINAL_SHELL_INTEGRATION_DISABLED = "terminalShellIntegrationDisabled"
const val TYPE_TERMINAL_COMMAND_DELAY = "terminalCommandDelay"
const val TYPE_TERMINAL_POWERSHELL_COUNTER = "terminalPowershellCounter"
const val TYPE_TERMINAL_ZSH_CLEAR_EOL_MARK = "terminalZshClearEolMark"
const val TYPE_TERMINAL_ZSH_OH_MY = "terminalZshOhMy"
const val TYPE_TERMINAL_ZSH_P10K = "terminalZshP10k"
const val TYPE_TERMINAL_ZDOTDIR = "terminalZdotdir"
const val TYPE_TERMINAL_COMPRESS_PROGRESS_BAR = "terminalCompressProgressBar"

// Advanced settings
const val TYPE_WRITE_DELAY_MS = "writeDelayMs"

// Tool management types
const val TYPE_TOGGLE_TOOL_ALWAYS_ALLOW = "toggleToolAlwaysAllow"
const val TYPE_TOGGLE_TOOL_ENABLED_FOR_PROMPT = "toggleToolEnabledForPrompt"
// MCP configuration types
const val TYPE_ENABLE_MCP_SERVER_CREATION = "enableMcpServerCreation"
const val TYPE_REFRESH_ALL_MCP_SERVERS = "refreshAllMcpServers"
const val TYPE_UPDATE_MCP_TIMEOUT = "updateMcpTimeout"
const val TYPE_MCP_ENABLED = "mcpEnabled"
const val TYPE_TOGGLE_WORKFLOW = "toggleWorkflow"
const val TYPE_REFRESH_RULES = "refreshRules"
const val TYPE_TOGGLE_RULE = "toggleRule"
const val TYPE_CREATE_RULE_FILE = "createRuleFile"
const val TYPE_DELETE_RULE_FILE = "deleteRuleFile"
const val TYPE_CHECK_RULES_DIRECTORY = "checkRulesDirectory"
// Custom mode management types
const val TYPE_OPEN_CUSTOM_MODES_SETTINGS = "openCustomModesSettings"
const val TYPE_UPDATE_CUSTOM_MODE = "updateCustomMode"
const val TYPE_DELETE_CUSTOM_MODE = "deleteCustomMode"
const val TYPE_EXPORT_MODE = "exportMode"
const val TYPE_IMPORT_MODE = "importMode"
// Support prompts
const val TYPE_UPDATE_SUPPORT_PROMPT = "updateSupportPrompt"
const val TYPE_UPDATE_PROMPT = "updatePrompt"
// Onboarding and feature discovery
const val TYPE_HAS_OPENED_MODE_SELECTOR = "hasOpenedModeSelector"
const val TYPE_SHOW_ROO_IGNORED_FILES = "showRooIgnoredFiles"
const val TYPE_SHOW_AUTO_APPROVE_MENU = "showAutoApproveMenu"
const val TYPE_SHOW_TASK_TIMELINE = "showTaskTimeline"
// File reading settings
const val TYPE_ALLOW_VERY_LARGE_READS = "allowVeryLargeReads"
const val TYPE_MAX_READ_FILE_LINE = "maxReadFileLine"
const val TYPE_MAX_OPEN_TABS_CONTEXT = "maxOpenTabsContext"
const val TYPE_MAX_WORKSPACE_FILES = "maxWorkspaceFiles"
const val TYPE_MAX_CONCURRENT_FILE_READS = "maxConcurrentFileReads"

// Diagnostic settings
const val TYPE_INCLUDE_DIAGNOSTIC_MESSAGES = "includeDiagnosticMessages"
const val TYPE_MAX_DIAGNOSTIC_MESSAGES = "maxDiagnosticMessages"
const val TYPE_PROFILE_THRESHOLDS = "profileThresholds"

// Auto-approval configuration types
const val TYPE_AUTO_APPROVAL_ENABLED = "autoApprovalEnabled"

// Advanced settings
const val TYPE_MORPH_API_KEY = "morphApiKey"
/**
 * TYPE_MORPH_API_KEY holds only the label morphApiKey and contains no key material itself.
 */
const val TYPE_FUZZY_MATCH_THRESHOLD = "fuzzyMatchThreshold"
const val TYPE_UPDATE_EXPERIMENTAL = "updateExperimental"
const val TYPE_GHOST_SERVICE_SETTINGS = "ghostServiceSettings"
// System prompt management types
const val TYPE_GET_SYSTEM_PROMPT = "getSystemPrompt"
const val TYPE_COPY_SYSTEM_PROMPT = "copySystemPrompt"
// File search
const val TYPE_SEARCH_FILES = "searchFiles"
// Extension usage tracking
const val TYPE_CLEAR_USAGE_DATA = "clearUsageData"
const val TYPE_GET_USAGE_DATA = "getUsageData"
// Import/Export settings
const val TYPE_IMPORT_SETTINGS = "importSettings"
const val TYPE_EXPORT_SETTINGS = "exportSettings"
// Human relay integration types
const val TYPE_HUMAN_RELAY_RESPONSE = "humanRelayResponse"
const val TYPE_HUMAN_RELAY_CANCEL = "humanRelayCancel"

// Mermaid diagram fixing
const val TYPE_FIX_MERMAID_SYNTAX = "fixMermaidSyntax"

// Code index types
const val TYPE_SAVE_CODE_INDEX_SETTINGS_ATOMIC = "saveCodeIndexSettingsAtomic"
const val TYPE_REQUEST_INDEXING_STATUS = "requestIndexingStatus"
const val TYPE_REQUEST_CODE_INDEX_SECRET_STATUS = "requestCodeIndexSecretStatus"
const val TYPE_START_INDEXING = "startIndexing"
const val TYPE_CANCEL_INDEXING = "cancelIndexing"
const val TYPE_CLEAR_INDEX_DATA = "clearIndexData"

// Marketplace types
const val TYPE_INSTALL_MARKETPLACE_ITEM = "installMarketplaceItem"
/**
 * Matching goes by the value removeInstalledMarketplaceItem, whose wording differs from the
 * constant's name, so a search for the text should use the value.
 */
const val TYPE_REMOVED_INSTALLED_MARKETPLACE_ITEM = "removeInstalledMarketplaceItem"

// Feature flags
const val TYPE_ENABLE_CHECKPOINTS = "enableCheckpoints"
const val TYPE_SET_REASONING_BLOCK_COLLAPSED = "setReasoningBlockCollapsed"


/**
 * language is a single generic word, so it must be compared exactly, and no other value here may
 * reuse it.
 */
const val TYPE_LANGUAGE = "language"

// Additional commands
const val TYPE_UPDATE_TODO_LIST = "updateTodoList"
/**
 * showFeedbackOptions, like every constant in this file, is only a label, and no code shown here
 * acts on it.
 */
const val TYPE_SHOW_FEEDBACK_OPTIONS = "showFeedbackOptions"
