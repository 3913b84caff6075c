package cn.lordario.kilo.jetbrains.client

import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import com.google.gson.annotations.SerializedName

/**
 * The server's public configuration, readable before login.
 */
data class PublicConfigResponse(
    @SerializedName("gitlab_instance_host")
    val gitlabInstanceHost: String = "",
    @SerializedName("security_statement")
    val securityStatement: String? = null,
    @SerializedName("gitlab_pat_url")
    val gitlabPatUrl: String? = null,
)

/**
 * The login reply. expiredAt is an ISO-8601 date-time; userId is numeric.
 */
data class MetaDataResponse(
    @SerializedName("auth_token")
    val authToken: String? = null,
    @SerializedName("expired_at")
    val expiredAt: String? = null,
    @SerializedName("user_id")
    val userId: String? = null,
    @SerializedName("user_name")
    val userName: String? = null,
    @SerializedName("group_id")
    val groupId: Long? = null,
)

/**
 * The model sync reply. Model fields are read with snake_case names (base_url, api_key,
 * context_window).
 */
data class ModelConfigResponse(
    @SerializedName("server_loom_model")
    val serverLoomModel: ModelsConfiguration.ModelConfig? = null,
    @SerializedName("maas_models")
    val maasModels: List<ModelsConfiguration.ModelConfig>? = null,
    @SerializedName("custom_model_available")
    val customModelAvailable: Boolean? = null,
    @SerializedName("llm_params")
    val llmParams: Map<String, String>? = null,
)

data class DevflowConfigResponse(
    @SerializedName("prompt")
    val prompt: String? = null,
)

data class RetrieveRagResponse(
    @SerializedName("content")
    val content: String = "",
    @SerializedName("urls")
    val urls: List<String>? = null,
)

/**
 * One memory as the server returns it. Every field has a default, so a missing key cannot leave a
 * null behind.
 */
data class UserMemoryItem(
    @SerializedName("memory_type")
    val memoryType: String = "",
    @SerializedName("memory_tag")
    val memoryTag: String = "",
    @SerializedName("memory_content")
    val memoryContent: String = "",
    @SerializedName("memory_chat_mode")
    val memoryChatMode: Boolean = true,
    @SerializedName("memory_loom_mode")
    val memoryLoomMode: Boolean = true,
)

/**
 * The GitLab `/oauth/token` reply. createdAt and expiresIn are in seconds.
 */
data class GitlabOAuthTokenResponse(
    @SerializedName("access_token")
    val accessToken: String? = null,
    @SerializedName("refresh_token")
    val refreshToken: String? = null,
    @SerializedName("expires_in")
    val expiresIn: Long? = null,
    @SerializedName("created_at")
    val createdAt: Long? = null,
)
