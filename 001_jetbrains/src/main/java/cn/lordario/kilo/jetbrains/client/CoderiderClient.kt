package cn.lordario.kilo.jetbrains.client

import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.RagSelectItem
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.utils.generateOkHttpClientBuilder
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The current CodeRider auth token, refreshed first when it is missing or expired. Null when not
 * logged in.
 */
val coderiderAuthToken: String?
    get() = getCoderiderAuthToken()

fun getCoderiderClient(): CoderiderClient = coderiderClient

/**
 * Client of the CodeRider server. With no [baseUrl] it follows the configured
 * `coderiderServerHost`, so the default instance is cheap to create and stays current when the
 * setting changes.
 *
 * Login calls carry the GitLab credential (`PRIVATE-TOKEN` for a PAT, `X-Access-Token` after an
 * OAuth login); every other call carries `Authorization: Bearer <coderider auth token>`. A non-2xx
 * reply throws [CustomException] whose message holds the status code and the server's message.
 */
class CoderiderClient(private val baseUrl: String? = null) {

    val logger: Logger = Logger.getInstance("CoderiderClient")

    private val httpClient: OkHttpClient by lazy { generateOkHttpClientBuilder().build() }
    private val gson = Gson()
    private val snakeCaseGson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    /**
     * The server paths, relative to the host. The local stand-in server answers the same ones.
     */
    companion object {
        const val PUBLIC_CONFIG_PATH = "/api/v1/public/config"
        const val METADATA_PATH = "/api/v1/auth/metadata"
        const val MODELS_PATH = "/api/v1/models"
        const val DEVFLOW_CONFIG_PATH = "/api/v1/devflow/config"
        const val KNOWLEDGE_BASES_PATH = "/api/v1/knowledge-bases"
        const val RAG_RETRIEVE_PATH = "/api/v1/knowledge-bases/retrieve"
        const val IDE_COMMANDS_PATH = "/api/v1/ide-commands"
        const val IDE_COMMANDS_LIST_PATH = "/api/v1/ide-commands/list"
        const val IDE_COMMAND_DETAIL_PATH = "/api/v1/ide-commands/detail"
        const val RULE_EPS_PATH = "/api/v1/rules/eps"
        const val PERSONAL_RULE_PATH = "/api/v1/rules/personal"
        const val USER_MEMORIES_PATH = "/api/v1/user-memories"
    }

    /**
     * The page's request for one IDE command, sent to the server unchanged.
     */
    class GetIdeCommandRequest : HashMap<String, JsonElement>()

    private val host: String
        get() = (baseUrl ?: CockpitConfiguration.getInstance().state.coderiderServerHost).trim().removeSuffix("/")

    // ------------------------------------------------------------------ login and configuration

    /**
     * Reads the public configuration and stores the GitLab host, the security statement and the
     * PAT page URL in the settings. Throws on a bad host or a failed request.
     */
    fun queryPublicConfig(): PublicConfigResponse? {
        val body = execute(Request.Builder().url(url(PUBLIC_CONFIG_PATH)).get().build())
        val config = gson.fromJson(body, PublicConfigResponse::class.java) ?: return null
        with(CockpitConfiguration.getInstance().state) {
            gitlabHost = config.gitlabInstanceHost.trim()
            securityStatement = config.securityStatement
            gitlabPatUrl = config.gitlabPatUrl
        }
        return config
    }

    /**
     * Logs in again with the stored GitLab credential (the OAuth access token after an OAuth
     * login, else the PAT) and stores the new auth token, its expiry and the user.
     */
    fun refreshMetaData(inviteCode: String? = null) {
        val configuration = CockpitConfiguration.getInstance()
        val token = configuration.gitlabToken
        if (token.isNullOrBlank()) {
            throw CustomException("No GitLab token to log in with.")
        }
        loginWithGitlabToken(token, configuration.isOAuthLogin(), inviteCode)
    }

    /**
     * Trades a GitLab token for a CodeRider auth token. On success the host of this client becomes
     * the configured server host.
     */
    fun loginWithGitlabToken(token: String, isOAuth: Boolean, inviteCode: String? = null) {
        val request = Request.Builder()
            .url(url(METADATA_PATH))
            .header(if (isOAuth) GITLAB_OAUTH_HEADER else GITLAB_PAT_HEADER, token)
            .post(gson.toJson(MetaDataRequest(inviteCode)).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val meta = gson.fromJson(execute(request), MetaDataResponse::class.java)
        val authToken = meta?.authToken
        if (authToken.isNullOrBlank()) {
            throw CustomException("Login failed: the server returned no auth token.")
        }
        with(CockpitConfiguration.getInstance().state) {
            coderiderAuthToken = authToken
            coderiderAuthTokenExpiredAt = toUtcDateTime(meta.expiredAt)
            userId = meta.userId
            userName = meta.userName
            groupId = meta.groupId
            if (coderiderServerHost.trim().removeSuffix("/") != host) {
                coderiderServerHost = host
            }
        }
        logger.info("Logged in to $host as ${meta.userName}")
    }

    /**
     * Fetches the server's models into [ModelsConfiguration]. On failure the models from the last
     * sync stay in place.
     */
    fun syncModelConfig() {
        try {
            val reply = snakeCaseGson.fromJson(get(MODELS_PATH), ModelConfigResponse::class.java) ?: return
            with(ModelsConfiguration.getInstance().state) {
                serverLoomModel = reply.serverLoomModel
                maasModels = reply.maasModels
                customModelAvailable = reply.customModelAvailable ?: false
                llmParams = reply.llmParams
            }
        } catch (e: Exception) {
            logger.warn("Model config sync failed, keeping the last models", e)
        }
    }

    /**
     * Fetches the knowledge-base list into the settings (`rags`). Throws on failure.
     */
    fun syncRagConfig() {
        val rags: List<RagSelectItem>? =
            gson.fromJson(get(KNOWLEDGE_BASES_PATH), object : TypeToken<List<RagSelectItem>>() {}.type)
        CockpitConfiguration.getInstance().rags = rags ?: emptyList()
    }

    /**
     * Fetches the development workflow prompt into the composer settings. On failure the last one
     * stays in place.
     */
    fun syncDevflowConfig() {
        try {
            val reply = gson.fromJson(get(DEVFLOW_CONFIG_PATH), DevflowConfigResponse::class.java) ?: return
            ComposerConfiguration.getInstance().config.devflowPrompt = reply.prompt
        } catch (e: Exception) {
            logger.warn("Devflow config sync failed", e)
        }
    }

    // ------------------------------------------------------------------ knowledge bases

    /**
     * Null when the retrieval fails, so the question goes on without documents.
     */
    fun retrieveRagDocuments(req: RetrieveRagRequest): RetrieveRagResponse? {
        return try {
            gson.fromJson(post(RAG_RETRIEVE_PATH, req), RetrieveRagResponse::class.java)
        } catch (e: Exception) {
            logger.warn("Knowledge base retrieval failed", e)
            null
        }
    }

    fun createKnowledgeBase(req: KnowledgeBaseCreateReq): Boolean =
        succeeds("create knowledge base") { post(KNOWLEDGE_BASES_PATH, req) }

    /**
     * Re-indexes the knowledge base from its source.
     */
    fun updateKnowledgeBase(kbProjectId: String): Boolean =
        succeeds("update knowledge base $kbProjectId") { post("${kbPath(kbProjectId)}/sync", JsonObject()) }

    /**
     * Stops a running indexing.
     */
    fun terminateKnowledgeBase(kbProjectId: String): Boolean =
        succeeds("terminate knowledge base $kbProjectId") { post("${kbPath(kbProjectId)}/terminate", JsonObject()) }

    fun deleteKnowledgeBase(kbProjectId: String): Boolean =
        succeeds("delete knowledge base $kbProjectId") { send("DELETE", kbPath(kbProjectId), null) }

    /**
     * The payload holds `kb_project_id` and the fields to change (for example the name).
     */
    fun renameKnowledgeBase(payload: JsonObject): Boolean {
        val kbProjectId = payload["kb_project_id"]?.asString ?: return false
        return succeeds("rename knowledge base $kbProjectId") { send("PUT", kbPath(kbProjectId), payload) }
    }

    private fun kbPath(kbProjectId: String) = "$KNOWLEDGE_BASES_PATH/${encodePathSegment(kbProjectId)}"

    // ------------------------------------------------------------------ IDE commands

    fun getIdeCommandById(req: GetIdeCommandRequest): Any? = parse(post(IDE_COMMAND_DETAIL_PATH, req))

    fun getIdeCommandList(req: GetCommandsRequest): Any? = parse(post(IDE_COMMANDS_LIST_PATH, req))

    fun postIdeCommandCreate(req: PostIdeCommandCreateRequest): Any? = parse(post(IDE_COMMANDS_PATH, req))

    fun putIdeCommandUpdate(req: PutIdeCommandUpdateRequest): Any? = parse(send("PUT", IDE_COMMANDS_PATH, req))

    fun deleteIdeCommand(req: DeleteIdeCommandRequest): Any? = parse(send("DELETE", IDE_COMMANDS_PATH, req))

    // ------------------------------------------------------------------ rules

    fun getRuleEpList(type: Int): Any? = parse(get(RULE_EPS_PATH, mapOf("type" to type.toString())))

    fun getRuleEp(id: String): Any? = parse(get("$RULE_EPS_PATH/${encodePathSegment(id)}"))

    fun postUpsertRulePersonal(userRule: String) {
        post(PERSONAL_RULE_PATH, PersonalRuleRequest(userRule))
    }

    // ------------------------------------------------------------------ user memory

    /**
     * A null request (no logged-in user) throws, like a failed upload.
     */
    fun postUpsertUserMemory(req: UpsertUserMemoryReq?) {
        if (req == null) throw CustomException("Not logged in: no user to store the memory for.")
        post(USER_MEMORIES_PATH, req)
    }

    fun getUserMemory(req: GetUserMemoryReq?): List<UserMemoryItem> {
        if (req == null) throw CustomException("Not logged in: no user to read memories for.")
        val query = mutableMapOf(
            "gitlab_user_id" to req.userId.toString(),
            "memory_env" to req.platformType,
        )
        req.memoryType?.let { query["memory_type"] = it }
        val items: List<UserMemoryItem>? =
            gson.fromJson(get(USER_MEMORIES_PATH, query), object : TypeToken<List<UserMemoryItem>>() {}.type)
        return items ?: emptyList()
    }

    // ------------------------------------------------------------------ HTTP

    private fun url(path: String, query: Map<String, String> = emptyMap()): HttpUrl {
        if (host.isBlank()) {
            throw CustomException("The CodeRider server address is not set.")
        }
        val builder = (host + path).toHttpUrl().newBuilder()
        query.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        return builder.build()
    }

    private fun authorized(builder: Request.Builder): Request.Builder {
        getCoderiderAuthToken()?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    private fun get(path: String, query: Map<String, String> = emptyMap()): String =
        execute(authorized(Request.Builder().url(url(path, query)).get()).build())

    private fun post(path: String, body: Any): String = send("POST", path, body)

    private fun send(method: String, path: String, body: Any?): String {
        val requestBody = body?.let { gson.toJson(it).toRequestBody(JSON_MEDIA_TYPE) }
        return execute(authorized(Request.Builder().url(url(path)).method(method, requestBody)).build())
    }

    private fun execute(request: Request): String {
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw CustomException("${response.code} ${errorMessage(body) ?: response.message}".trim())
            }
            return body
        }
    }

    /**
     * The `message` (or OAuth-style `error_description`/`error`) of a JSON error body.
     */
    private fun errorMessage(body: String): String? {
        return runCatching {
            val json = JsonParser.parseString(body).asJsonObject
            (json["message"] ?: json["error_description"] ?: json["error"])?.asString
        }.getOrNull() ?: body.takeIf { it.isNotBlank() }
    }

    /**
     * The reply as JSON, handed to the page unchanged; null for an empty reply.
     */
    private fun parse(body: String): JsonElement? = if (body.isBlank()) null else JsonParser.parseString(body)

    private fun succeeds(what: String, call: () -> Unit): Boolean {
        return try {
            call()
            true
        } catch (e: Exception) {
            logger.warn("Failed to $what", e)
            false
        }
    }

    private fun encodePathSegment(segment: String): String =
        HttpUrl.Builder().scheme("http").host("h").addPathSegment(segment).build().encodedPath.removePrefix("/")

    /**
     * Example: "2025-01-01T10:00:00+02:00" gives "2025-01-01T08:00:00". A value without an offset
     * is taken as UTC already.
     */
    private fun toUtcDateTime(value: String?): String? {
        if (value.isNullOrBlank()) return null
        val parsed = DateTimeFormatter.ISO_DATE_TIME.parse(value)
        val utc = if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
            OffsetDateTime.from(parsed).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime()
        } else {
            LocalDateTime.from(parsed)
        }
        return utc.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    }
}
