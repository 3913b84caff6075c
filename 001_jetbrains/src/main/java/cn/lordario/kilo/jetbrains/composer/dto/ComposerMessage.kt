package cn.lordario.kilo.jetbrains.composer.dto

import cn.lordario.kilo.jetbrains.composer.config.AutoApprovalSettings

/**
 * Only type is required; every other field defaults to null, so a message sets just the fields its
 * type uses.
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
