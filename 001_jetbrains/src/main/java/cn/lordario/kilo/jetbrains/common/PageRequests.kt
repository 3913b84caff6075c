package cn.lordario.kilo.jetbrains.common

import cn.lordario.kilo.jetbrains.client.PostIdeRequest
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration

/*
 * Messages the pages send to the plug-in. Each is read from the whole message object
 * (`{"command": ..., "requestId": ..., ...}`), so the properties are its top-level fields.
 * Every property has a default, so a field the page leaves out keeps it.
 */

/**
 * A message about one chat message, named by msgId.
 */
interface MessageWithId {
    val msgId: String
}

data class ChatSubmit(
    val payload: ChatPayload = ChatPayload(),
)

data class ChatRegenerate(
    override val msgId: String = "",
    val inPlace: Boolean = false,
) : MessageWithId

data class ChatChangeModel(
    val key: String = "",
)

data class InsertToCursor(
    val text: String = "",
    override val msgId: String = "",
) : MessageWithId

data class AppendToFile(
    val text: String = "",
    override val msgId: String = "",
) : MessageWithId

/**
 * type is "message" for a whole answer, "codeBlock" for one code block of it.
 */
data class Copy(
    val text: String = "",
    override val msgId: String = "",
    val type: String = "",
) : MessageWithId

data class Diff(
    val text: String = "",
    override val msgId: String = "",
) : MessageWithId

/**
 * rangeStart is a 1-based line.
 */
data class SkipToFile(
    val path: String = "",
    val rangeStart: Int? = null,
)

data class Routed(
    val page: String? = null,
)

/**
 * A command of the page's toolbar or views; args is the JSON array of its arguments.
 */
data class Command(
    val id: String? = null,
    val args: List<Any?>? = null,
)

data class ModelsList(
    val models: List<ModelsConfiguration.ModelConfig>? = null,
)

/**
 * The `{"payload": ..., "requestId": ...}` envelope of a page request.
 */
typealias CommandRequest<T> = PostIdeRequest<T>

data class GetPublicConfig(
    val instanceUrl: String = "",
)

data class LoginViaPAT(
    val coderiderHost: String = "",
    val token: String = "",
    val inviteCode: String? = null,
    val savePAT: Boolean = false,
)

data class LoginViaOAuth(
    val payload: OAuthLoginPayload = OAuthLoginPayload(),
)

data class OAuthLoginPayload(
    val gitlabHost: String = "",
    val coderiderHost: String = "",
    val clientId: String = "",
    val inviteCode: String? = null,
)

data class DiscoverServers(
    val url: String = "",
)
