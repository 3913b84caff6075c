/*
 * Builds a State for a project from the application configuration, the models configuration,
 * provider settings and two project services. getState first resolves the API configuration, then
 * checks the saved mode against the mode manager. It then looks for a file-based system prompt
 * override for that mode and reads the task history with its version. The call has side effects:
 * it may write "code" back as the saved mode, and it may initialize the history version on
 * ComposerProvider. The mode must be checked before the override check, so the file is looked up
 * for the mode that will actually be used.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import cn.lordario.kilo.jetbrains.composer.config.ProviderSettingsManager
import cn.lordario.kilo.jetbrains.composer.dto.ApiConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.BrowserSettings
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.dto.ModelInfo
import cn.lordario.kilo.jetbrains.composer.mode.ComposerModeManager
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration

import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project

import java.nio.file.Paths

// Провайдер "openai", модель "gpt-4o", reasoningEffort "medium"; остальные поля не заданы
private val DEFAULT_API_CONFIGURATION = ApiConfiguration("openai", "gpt-4o", null,
    null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
    null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
    "medium", null)

/**
 * Both project services must be registered. If either lookup returns null, serviceNotFoundError is
 * thrown and no State is built.
 */
fun getState(project: Project): State {
    val config = ComposerConfiguration.getInstance()
    val autoApprovalSettings = config.autoApprovalSettings
    // This is a var because it may be replaced with "code" below, and every later use reads the
    // replaced value.
    var mode = config.state.mode

    val currentModel = ModelsConfiguration.getInstance().currentLoomModel
    // Получаем contextWindow из конфигурации модели
    val modelParams = currentModel.getParams(false)
    // The map values are cast to String?. A missing key or a null params object gives null. A
    // value that is present but not a String makes the cast throw.
    val maxTokens = modelParams?.contextWindow?.get("output") as String?
    val contextWindowInput = modelParams?.contextWindow?.get("input") as String?
    val modelInfo = ModelInfo(
        maxTokens = maxTokens?.toIntOrNull() ?: 8192,
        contextWindow = contextWindowInput?.toIntOrNull() ?: 200000,  // fallback 200K
    )
    val providerSettingsManager = ProviderSettingsManager.getInstance()
    val currentConfig = providerSettingsManager.getCurrentConfig()
    // A stored provider configuration keeps its own model id and model info. Only fields that are
    // null there are filled from the current model. Without a stored configuration, the openai
    // default is used with the current model's key and info.
    val apiConfiguration = if (currentConfig != null) {
        currentConfig.second.copy(
            openAiModelId = currentConfig.second.openAiModelId ?: currentModel.key,
            openAiCustomModelInfo = currentConfig.second.openAiCustomModelInfo ?: modelInfo,
        )
    } else {
        DEFAULT_API_CONFIGURATION.copy(
            openAiModelId = currentModel.key,
            openAiCustomModelInfo = modelInfo,
        )
    }

    // ComposerModeManager service lookup
    val customModesManager = project.getService(ComposerModeManager::class.java)
        ?: throw serviceNotFoundError(project, ComposerModeManager::class.java)
    // Загрузка кастомных режимов (общая для всех путей)
    val customModes = customModesManager.getAllCustomModes()
    // Валидация текущего режима: если сохранённый режим не существует — возврат к 'code'
    val existingMode = customModesManager.getModeBySlug(mode)
    // An unknown slug resets both the saved configuration and the local variable. Both the
    // override check and ChatSettings then use "code".
    if (existingMode == null) {
        ComposerConfiguration.getInstance().state.mode = "code"
        mode = "code"
    }
    // Проверка переопределения системного промпта через файлы
    val hasSystemPromptOverride = hasFileBasedSystemPromptOverride(project, mode)
    // ChatSettings: mode берётся из ComposerConfiguration, showTaskTimeline — из ComposerConfiguration
    val showTaskTimeline = config.showTaskTimeline
    // Загрузка истории задач из ComposerTaskStorage.
    // taskHistoryVersion берётся из ComposerProvider.getTaskHistoryVersion()
    val taskHistoryList = ComposerTaskStorage.getInstance().historyItemList
    val taskHistoryVersion = (project.getService(ComposerProvider::class.java)
        ?: throw serviceNotFoundError(project, ComposerProvider::class.java)).getTaskHistoryVersion()
    // Если версия ещё не зафиксирована (0) но данные есть — инициализировать
    // version = 1.
    val safeVersion = if (taskHistoryVersion == 0 && taskHistoryList.isNotEmpty()) {
        (project.getService(ComposerProvider::class.java)
            ?: throw serviceNotFoundError(project, ComposerProvider::class.java)).initializeTaskHistoryVersion()
        1
    } else {
        taskHistoryVersion
    }
    // Fields that are not read from any source are fixed here. These are the announcement id, user
    // info, auth token and previous-mode fields, which are all null, plus BrowserSettings.DEFAULT
    // and an enabled MCP marketplace.
    val state = State(
        apiConfiguration = apiConfiguration,
        lastShownAnnouncementId = null,
        customInstructions = ComposerConfiguration.getInstance().state.customInstructions,
        // taskHistory всегда заполнен из ComposerTaskStorage
        taskHistory = taskHistoryList,
        autoApprovalSettings = autoApprovalSettings,
        browserSettings = BrowserSettings.DEFAULT,
        chatSettings = ChatSettings(
            mode = mode,
            showTaskTimeline = showTaskTimeline,
        ),
        userInfo = null,
        authToken = null,
        previousModeApiProvider = null,
        previousModeModelId = null,
        previousModeModelInfo = null,
        mcpMarketplaceEnabled = true,
        customModes = customModes,
        taskHistoryVersion = safeVersion,
        hasSystemPromptOverride = hasSystemPromptOverride,
    )
    return state
}

/**
 * Проверка наличия переопределения системного промпта через файлы:
 * `.crkilo/system-prompt-<mode>`, CWD = project.basePath.
 */
fun hasFileBasedSystemPromptOverride(project: Project, mode: String): Boolean {
    // A project with no base path can have no override file, so the result is false.
    val cwd = project.basePath ?: return false
    // For example, base path /work/app with mode "code" resolves to
    // /work/app/.crkilo/system-prompt-code.
    val overrideFile = Paths.get(cwd, ".crkilo", "system-prompt-$mode").toFile()
    // File.exists also returns true for a directory at that path. The file's contents are not read
    // here.
    return overrideFile.exists()
}
