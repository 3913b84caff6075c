package cn.lordario.kilo.jetbrains.client

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * A page message deserialized whole: `{"command": ..., "requestId": ..., "payload": ...}`. Only
 * the payload goes on to the server.
 */
data class PostIdeRequest<T>(
    val command: String? = null,
    val requestId: String? = null,
    val payload: T,
)

/**
 * The page's IDE-command payloads are sent to the server unchanged, so these keep every key with
 * its JSON value as received (numbers stay as written).
 */
class GetCommandsRequest : HashMap<String, JsonElement>()

class PostIdeCommandCreateRequest : HashMap<String, JsonElement>()

class PutIdeCommandUpdateRequest : HashMap<String, JsonElement>()

class DeleteIdeCommandRequest : HashMap<String, JsonElement>()

/**
 * The page's `postCreateRag` payload, sent to the server unchanged.
 */
class KnowledgeBaseCreateReq : HashMap<String, JsonElement>()

data class RetrieveRagRequest(
    @SerializedName("query")
    val query: String,
    @SerializedName("kb_ids")
    val kbIds: List<String>,
)

/**
 * platformType is the IDE product name, which keeps memories of different IDEs apart.
 */
data class UpsertUserMemoryReq(
    @SerializedName("gitlab_user_id")
    val userId: Int,
    @SerializedName("memory_type")
    val memoryType: String,
    @SerializedName("memory_env")
    val platformType: String,
    @SerializedName("memory_tag")
    val memoryTag: String,
    @SerializedName("memory_loom_mode")
    val memoryLoomMode: Boolean,
    @SerializedName("memory_chat_mode")
    val memoryChatMode: Boolean,
    @SerializedName("memory_content")
    val memoryContent: String,
)

internal data class MetaDataRequest(
    @SerializedName("invite_code")
    val inviteCode: String?,
)

internal data class PersonalRuleRequest(
    @SerializedName("content")
    val content: String,
)
