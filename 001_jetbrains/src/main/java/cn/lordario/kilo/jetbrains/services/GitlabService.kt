package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.client.GITLAB_PAT_HEADER
import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.utils.generateOkHttpClientBuilder

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A GitLab project as the REST v4 API returns it (the fields the plug-in reads).
 */
data class GitlabProject(
    val id: Long = 0L,
    val name: String = "",
    @SerializedName("path_with_namespace")
    val pathWithNamespace: String = "",
    @SerializedName("web_url")
    val webUrl: String? = null,
    @SerializedName("default_branch")
    val defaultBranch: String? = null,
    val description: String? = null,
)

/**
 * Reads projects, issues and merge requests from the configured GitLab host with the stored
 * credential: a PAT goes in `PRIVATE-TOKEN`, an OAuth access token in `Authorization: Bearer`.
 * A project is addressed by its id or by its "namespace/project" path.
 */
object GitlabService {
    private val logger = Logger.getInstance("GitlabService")
    private val gson = Gson()
    private val client: OkHttpClient by lazy { generateOkHttpClientBuilder().build() }

    /**
     * Null when the path is blank, the project is unknown or GitLab cannot be reached; the error is
     * logged.
     */
    suspend fun getProjectByPath(path: String?): GitlabProject? {
        if (path.isNullOrBlank()) return null
        return try {
            gson.fromJson(getProject(path), GitlabProject::class.java)
        } catch (e: Exception) {
            logger.warn("GitLab project $path not found: ${e.message}")
            null
        }
    }

    suspend fun getProject(idOrPath: String): JsonObject = get("projects/${encode(idOrPath)}").asJsonObject

    suspend fun listIssues(idOrPath: String): JsonArray =
        get("projects/${encode(idOrPath)}/issues?state=opened").asJsonArray

    /**
     * The issue with its notes under "notes".
     */
    suspend fun getIssue(idOrPath: String, iid: Long): JsonObject {
        val issue = get("projects/${encode(idOrPath)}/issues/$iid").asJsonObject
        issue.add("notes", get("projects/${encode(idOrPath)}/issues/$iid/notes"))
        return issue
    }

    suspend fun listMergeRequests(idOrPath: String): JsonArray =
        get("projects/${encode(idOrPath)}/merge_requests?state=opened").asJsonArray

    /**
     * The merge request with its file changes under "changes".
     */
    suspend fun getMergeRequestChanges(idOrPath: String, iid: Long): JsonObject =
        get("projects/${encode(idOrPath)}/merge_requests/$iid/changes").asJsonObject

    private fun encode(idOrPath: String) = URLEncoder.encode(idOrPath, StandardCharsets.UTF_8)

    /**
     * GET `<gitlabHost>/api/v4/<path>`. Throws [CustomException] with GitLab's message when not
     * logged in or on a non-2xx reply.
     */
    private suspend fun get(path: String) = withContext(Dispatchers.IO) {
        val configuration = CockpitConfiguration.getInstance()
        val host = configuration.state.gitlabHost.trim().removeSuffix("/")
        val token = configuration.gitlabToken
        if (host.isEmpty() || token.isNullOrBlank()) throw CustomException("Not logged in to GitLab.")
        val request = Request.Builder().url("$host/api/v4/$path").get().apply {
            if (configuration.isOAuthLogin()) header("Authorization", "Bearer $token")
            else header(GITLAB_PAT_HEADER, token)
        }.build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { JsonParser.parseString(body).asJsonObject["message"]?.asString }
                    .getOrNull() ?: response.message
                throw CustomException("GitLab ${response.code}: $message")
            }
            JsonParser.parseString(body)
        }
    }
}
