/*
 * Models one message as a required kind plus many optional payload fields, all defaulting to null.
 * A sender sets only the fields its message needs and leaves the rest unset. The three nested
 * enums give the closed sets of values for the message kind, for a user action and for an invoke
 * request. Because it is a data class, equality and copy work across every field.
 */
package cn.lordario.kilo.jetbrains.composer.dto

import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceInstalledMetadata
import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceItem
import cn.lordario.kilo.jetbrains.composer.mcp.McpConfigErrors
import cn.lordario.kilo.jetbrains.composer.mcp.McpDownloadResponse
import cn.lordario.kilo.jetbrains.composer.mcp.McpMarketplaceCatalog
import cn.lordario.kilo.jetbrains.composer.mcp.McpServer
import cn.lordario.kilo.jetbrains.composer.util.GitCommit

/**
 * Several payload fields are typed Any?, so the compiler does not check their contents, and a
 * reader must cast or inspect them at run time.
 */
data class ExtensionMessage(
    val type: Type,
    val text: String? = null,
    val action: Action? = null,
    val invoke: Invoke? = null,
    val state: ExtensionState? = null,
    val images: List<String>? = null,
    val ollamaModels: List<String>? = null,
    val lmStudioModels: List<String>? = null,
    val vsCodeLmModels: List<VsCodeLmModel>? = null,
    val filePaths: List<String>? = null,
    val partialMessage: ClineMessage? = null,
    val openRouterModels: Map<String, ModelInfo>? = null,
    val openAiModels: List<String>? = null,
    val mcpServers: List<McpServer>? = null,
    val mcpMarketplaceCatalog: McpMarketplaceCatalog? = null,
    val error: String? = null,
    val mcpDownloadDetails: McpDownloadResponse? = null,
    val commits: List<GitCommit>? = null,
    val defaultModelConfig: Any? = null,
    val userModelConfig: Any? = null,
    val auth: Any? = null,
    val config: Any? = null,
    val mcpConfigErrors: McpConfigErrors? = null,

    val marketplaceItems: List<MarketplaceItem>? = null,
    val organizationMcps: List<MarketplaceItem>? = null,
    val marketplaceInstalledMetadata: MarketplaceInstalledMetadata? = null,
    val errors: List<String>? = null,
) {
    /**
     * Constants are written in lowercase, so each name() string is that same word. Renaming one
     * changes the string seen by any code or serializer that matches by name.
     */
    enum class Type {
        action,
        state,
        selectedImages,
        ollamaModels,
        lmStudioModels,
        theme,
        workspaceUpdated,
        invoke,
        partialMessage,
        openRouterModels,
        openAiModels,
        mcpServers,
        relinquishControl,
        vsCodeLmModels,
        requestVsCodeLmModels,
        emailSubscribed,
        mcpMarketplaceCatalog,
        mcpDownloadDetails,
        commitSearchResults,
        modelConfig,
        coderiderAuth,
        chatConfig,
        marketplaceData

    }

    /**
     * Blank lines group the actions: button clicks, visibility and account login or logout first,
     * then opening and closing history, starting a new chat, and filling the input.
     */
    enum class Action {
        chatButtonClicked,
        mcpButtonClicked,
        settingsButtonClicked,
        historyButtonClicked,
        didBecomeVisible,
        accountLoginClicked,
        accountLogoutClicked,

        chatHistory,
        closeChatHistory,

        newChat,

        fillInput,
    }

    /**
     * Held in the invoke field; when invoke is null, the message carries no such request.
     */
    enum class Invoke {
        sendMessage,
        primaryButtonClick,
        secondaryButtonClick,
    }

}
