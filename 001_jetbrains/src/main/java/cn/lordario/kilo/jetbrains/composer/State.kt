/*
 * Holds one immutable snapshot of composer state for a project: API configuration, mode and chat
 * settings, approval and browser settings, custom modes, task history and its version, and flags
 * such as the system prompt override. Fields with no backing source are nullable or carry
 * defaults.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.config.AutoApprovalSettings
import cn.lordario.kilo.jetbrains.composer.dto.ApiConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.BrowserSettings
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.dto.HistoryItem
import cn.lordario.kilo.jetbrains.composer.dto.ModelInfo
import cn.lordario.kilo.jetbrains.composer.dto.UserInfo
import cn.lordario.kilo.jetbrains.composer.mode.ComposerMode

/**
 * Only the last two parameters have defaults: taskHistoryVersion is 0 and hasSystemPromptOverride
 * is null when a caller omits them. All the other fields must be passed in.
 */
data class State(
    val apiConfiguration: ApiConfiguration,
    val lastShownAnnouncementId: String?,
    val customInstructions: String?,
    val taskHistory: List<HistoryItem>?,
    val autoApprovalSettings: AutoApprovalSettings,
    val browserSettings: BrowserSettings,
    val chatSettings: ChatSettings,
    val userInfo: UserInfo?,
    val authToken: String?,
    val previousModeApiProvider: String?,
    val previousModeModelId: String?,
    val previousModeModelInfo: ModelInfo?,
    val mcpMarketplaceEnabled: Boolean,
    val customModes: List<ComposerMode>,
    val taskHistoryVersion: Int = 0,
    val hasSystemPromptOverride: Boolean? = null,
)
