package cn.lordario.kilo.jetbrains.common

import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import com.google.gson.annotations.SerializedName

/*
 * Messages the plug-in posts to the pages. A page tells them apart by "type". Classes that several
 * callers build in different shapes have every named field optional; a field left null is not
 * written, so each message carries only the fields its caller set.
 */

/**
 * The answer to a page request: type is the request's command plus "Response".
 */
data class GetResponse(
    val type: String,
    val payload: Any?,
    val requestId: String? = null,
)

/**
 * Global state of the page (the OS, the theme), under the name each page reads it by.
 */
data class GlobalStatus(
    val payload: Map<String, Any?>? = null,
    val store: Map<String, Any?>? = null,
    val global: Map<String, Any?>? = null,
    val type: String = "globalStatus",
)

/**
 * Tells the page to go to a route; type is "route".
 */
data class Route(
    val type: String,
    val page: String,
)

/**
 * A short notice for the user. Pages name its fields differently: the level is type, level or
 * command ("info", "success", "error"), the text is message, tip or text.
 */
data class MessageTip(
    val type: String? = null,
    val level: String? = null,
    val message: String? = null,
    val command: String? = null,
    val tip: String? = null,
    val text: String? = null,
)

data class CoderiderAuth(
    val authStatus: AuthStatus? = null,
    val status: AuthStatus? = null,
    val type: String = "coderiderAuth",
)

data class AuthStatus(
    val isLogin: Boolean,
    val coderiderServerHost: String,
    val gitlabHost: String,
    val userId: String,
    val userName: String,
)

data class ConversationReq(
    val payload: Conversation? = null,
    val type: String = "conversation",
)

data class ChatConfigReq(
    val payload: ChatConfig,
    val type: String = "chatConfig",
)

/**
 * The chat page's settings: the conversation's model, the models to choose from and the selected
 * knowledge bases.
 */
data class ChatConfig(
    val model: String,
    val projectId: List<String>,
    val availableModels: List<ChatModel>,
    val selectedRag: List<RagSelectItem>?,
)

data class ChatModel(
    val key: String,
    val id: String,
    val name: String?,
) {
    companion object {
        fun fromModelConfig(model: ModelsConfiguration.ModelConfig): ChatModel =
            ChatModel(key = model.key, id = model.id, name = model.name)
    }
}

data class ModelsListMessage(
    val models: List<ModelsConfiguration.ModelConfig>,
    val type: String = "modelList",
)

data class ModelConfigReq(
    val apiConfig: CRApiModelConfig,
    val type: String = "modelConfig",
)

/**
 * The server and model settings the chat page shows.
 */
data class CRApiModelConfig(
    val coderiderServerHost: String,
    val gitlabProjectPath: String?,
    val gitlabHost: String,
    val ragServerEndpoint: String?,
    val ragSelectedRepo: List<String>,
    val llmParams: List<String>,
    val loomModels: List<String>,
    val customModelAvailable: Boolean,
    val maasModels: List<ModelsConfiguration.ModelConfig>,
    val serverLoomModels: List<ModelsConfiguration.ModelConfig>,
)

data class RagConfig(
    val selectedRags: List<RagSelectItem>?,
    val type: String = "ragConfig",
)

/**
 * A knowledge base, as the settings page lists it.
 */
data class RagSelectItem(
    @SerializedName("kb_project_id")
    val kbProjectId: String? = null,
    val path: String? = null,
    val name: String? = null, val status: String? = null,
)

/**
 * The server's public configuration, as the login and chat pages need it before a login.
 */
data class PublicConfig(
    val gitlabHost: String?,
    val clientId: String?,
    val securityStatement: String?,
    val gitlabPatUrl: String? = null,
)

data class LastCoderiderServerHost(
    val coderiderHost: String,
)

data class SavedPat(
    val pat: String?,
)

/**
 * The server found for the address the user entered, under the name each page reads it by.
 */
data class LoginServerDiscovery(
    val server: BackendServer? = null,
    val gitlab: BackendServer? = null,
    val type: String = "loginServerDiscovery",
)

data class BackendServer(
    val url: String,
)

data class RedirectToChatView(
    val type: String = "redirectToChatView",
)

/**
 * The editor selection; lines are 0-based.
 */
data class EditorSelectionChangedEvent(
    val event: String = "editorSelectionChanged",
    val startLine: Int,
    val endLine: Int,
    val filePath: String,
    val selectedText: String,
    val fileRelativePath: String,
)

/**
 * The agent page's message.
 */
typealias ExtensionMessage = cn.lordario.kilo.jetbrains.composer.dto.ExtensionMessage
