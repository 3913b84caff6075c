/*
 * Manages the plugin's login session: logging out across open projects, clearing stored
 * credentials, and handing out a Coderider auth token that is refreshed when stale.
 * getCoderiderAuthToken first renews an expired GitLab OAuth access token and then calls
 * refreshMetaData on the shared client when the Coderider token is absent or past its stored
 * expiry. The OAuth renewal is serialized on one lock and makes up to five form-encoded
 * refresh-token requests against the GitLab host's /oauth/token endpoint. Logout runs on the Swing
 * event thread, clears configuration state, marks every tracked project as needing login and sets
 * the status to NEEDS_LOGIN.
 */
package cn.lordario.kilo.jetbrains.client

import cn.lordario.kilo.jetbrains.actions.mainPanel
import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.common.logger
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.factories.updateCodeRiderStatus
import cn.lordario.kilo.jetbrains.services.CodeRiderStatus
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.toolWindow.cockpitToolWindowFactory
import cn.lordario.kilo.jetbrains.toolWindow.projects
import cn.lordario.kilo.jetbrains.utils.generateOkHttpClientBuilder
import cn.lordario.kilo.jetbrains.utils.webLaunchInScope
import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.sina.weibo.agent.actions.executeCommand
import com.sina.weibo.agent.plugin.WecoderPlugin
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.swing.SwingUtilities
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
/**
 * Used by the refresh-token exchange, which posts a URL-encoded form body rather than JSON.
 */
private val FORM_MEDIA_TYPE: MediaType = "application/x-www-form-urlencoded".toMediaType()

internal const val GITLAB_PAT_HEADER = "PRIVATE-TOKEN"
internal const val GITLAB_OAUTH_HEADER = "X-Access-Token"
/**
 * Sent as redirect_uri in every refresh-token request.
 */
private const val OAUTH_REDIRECT_URI = "http://localhost:8203"
private const val OAUTH_MAX_REFRESH_ATTEMPTS = 5

/**
 * Monitor that lets only one thread at a time perform the OAuth exchange and write the new tokens
 * back to state.
 */
private val oauthRefreshLock = Any()

/**
 * A global instance of [CoderiderClient]. Use this for all requests to coderider-kilo service.
 */
var coderiderClient = CoderiderClient()

/**
 * 用户登出处理
 * 清除配置、关闭主面板所在窗口、更新状态等操作
 */
fun logout(project: Project) {
    // Everything runs later on the Swing event thread. The logout command and the reset of other
    // projects are best effort, so local credentials are still cleared if they throw.
    SwingUtilities.invokeLater {
        try {
            executeCommand("coderider-kilo.settings.logout", project, emptyArray(), false)
            refreshOtherProjects(project)
        } catch (t: Throwable) {
            // ignore failures
        }
        logUserOut()
        projects.forEach { cockpitToolWindowFactory?.needLogin(it) }
        // Disposes the window that holds the main panel; nothing happens if the panel is not
        // inside a window.
        val window = SwingUtilities.getWindowAncestor(mainPanel)
        window?.dispose()
        updateCodeRiderStatus(CodeRiderStatus.NEEDS_LOGIN)
        CoderiderTrackClient.clearEvent()
    }
}

/**
 * Same sequence as logout(project), but it uses the first open project. That project can be null
 * when none is open, and then refreshOtherProjects excludes no project from the reset.
 */
fun logout() {
    SwingUtilities.invokeLater {
        try {
            val project = ProjectManager.getInstance().openProjects.firstOrNull()
            executeCommand("coderider-kilo.settings.logout", project, emptyArray(), false)
            refreshOtherProjects(project)
        } catch (t: Throwable) {
            // ignore failures
        }
        logUserOut()
        projects.forEach { cockpitToolWindowFactory?.needLogin(it) }
        val window = SwingUtilities.getWindowAncestor(mainPanel)
        window?.dispose()
        updateCodeRiderStatus(CodeRiderStatus.NEEDS_LOGIN)
        CoderiderTrackClient.clearEvent()
    }
}

/**
 * 当用户从某个工程登出时，通知其他已打开的工程刷新/重置它们的会话
 */
fun refreshOtherProjects(project: Project? = null) {
    webLaunchInScope {
        try {
            val openProjects = ProjectManager.getInstance().openProjects
            // Skips the project that started the logout and any disposed one. Each reset has its
            // own try, so one failing project does not stop the rest.
            openProjects.filter { it != project && !it.isDisposed }.forEach { other ->
                try {
                    val service = WecoderPlugin.getInstance(other)
                    service.reset()
                    logger.info("Triggered reset for project: ${other.name}")
                } catch (t: Throwable) {
                    logger.warn("Failed to reset project: ${other.name}", t)
                }
            }
        } catch (t: Throwable) {
            logger.warn("Error while notifying other projects to reset", t)
        }
    }
}

/**
 * 清除本地保存的用户身份信息
 */
fun logUserOut() {
    with(CockpitConfiguration.instance.state) {
        gitlabAccessToken = null
        userName = null
        userId = null
        coderiderAuthToken = null
        coderiderAuthTokenExpiredAt = null
        // The GitLab personal access token survives logout only when savePAT is set.
        if (!savePAT) gitlabPAT = null
    }
}

/**
 * Returns without action for non-OAuth logins, when no expiry is stored, or while the expiry
 * (epoch seconds) is still ahead. For example, an expiry of 1000 with the current time also 1000
 * counts as expired.
 */
private fun refreshGitlabOAuthTokenIfExpired() {
    val configuration = CockpitConfiguration.instance
    if (!configuration.isOAuthLogin()) {
        return
    }

    val state = configuration.state
    val expiresAtSeconds = state.gitlabAccessTokenExpiresAt ?: return
    val nowSeconds = System.currentTimeMillis() / 1000
    if (expiresAtSeconds > nowSeconds) {
        return
    }
    synchronized(oauthRefreshLock) {
        // another thread may have refreshed the token while we were waiting
        val currentAfterLock = state.gitlabAccessTokenExpiresAt
        if (currentAfterLock != null && currentAfterLock > System.currentTimeMillis() / 1000) {
            return
        }
        val initialRefreshToken = state.gitlabRefreshToken
        val clientId = state.gitlabOAuthClientId
        val instanceUrl = state.gitlabHost
        // Missing refresh data only logs a warning and leaves the expired token in place; the
        // caller carries on with it.
        if (initialRefreshToken.isNullOrBlank() ||
            clientId.isNullOrBlank() ||
            instanceUrl.isBlank()
        ) {
            coderiderClient.logger.warn("GitLab OAuth token expired but refresh parameters are missing.")
            return
        }

        val response = refreshGitlabOAuthTokenWithRetry(instanceUrl, clientId, initialRefreshToken)
        // A response without expires_in fails the whole refresh with an exception before anything
        // is written to state.
        val newExpiresAt = calculateGitlabExpiresAtSeconds(response)
            ?: throw CustomException("OAuth refresh token response is missing expires information.")

        // The tokens and the expiry are stored only after a successful exchange. Coderider
        // metadata is then refreshed while the lock is still held.
        state.gitlabAccessToken = response.accessToken
        state.gitlabRefreshToken = response.refreshToken
        state.gitlabAccessTokenExpiresAt = newExpiresAt

        coderiderClient.refreshMetaData()
    }
}

private fun refreshGitlabOAuthTokenWithRetry(
    gitlabHost: String,
    clientId: String,
    initialRefreshToken: String
): GitlabOAuthTokenResponse {
    var refreshToken = initialRefreshToken
    var lastError: Throwable? = null
    // One HTTP client is shared by all attempts.
    val client = generateOkHttpClientBuilder().build() // 复用httpclient

    for (attempt in 1..OAUTH_MAX_REFRESH_ATTEMPTS) {
        try {
            coderiderClient.logger.info("尝试第${attempt}次刷新token, instanceUrl ${gitlabHost} clientId ${clientId}")
            return exchangeGitlabRefreshToken(client, gitlabHost, clientId, refreshToken)
        } catch (t: Throwable) {
            lastError = t
            coderiderClient.logger.warn("第${attempt}次刷新token失败", t)
        }
        // Pauses 500 ms between attempts but not after the last one, so five attempts wait at most
        // four times.
        if (attempt != OAUTH_MAX_REFRESH_ATTEMPTS) {
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag and stops retrying at once.
                Thread.currentThread().interrupt()
                throw e
            }
            // pick up a refresh token that may have been rotated in the meantime
            val currentRefreshToken = CockpitConfiguration.instance.state.gitlabRefreshToken
            refreshToken = currentRefreshToken ?: refreshToken
        }
    }

    // Rethrows the error from the final failed attempt.
    throw lastError ?: CustomException("Failed to refresh GitLab OAuth token.")
}

private fun exchangeGitlabRefreshToken(
    client: OkHttpClient,
    gitlabHost: String,
    clientId: String,
    refreshToken: String
): GitlabOAuthTokenResponse {
    // Trailing whitespace and one trailing slash are removed from the host before /oauth/token is
    // appended.
    val tokenUrl = gitlabHost.trim().removeSuffix("/") + "/oauth/token"
    val payload = listOf(
        "client_id" to clientId,
        "redirect_uri" to OAUTH_REDIRECT_URI,
        "grant_type" to "refresh_token",
        "refresh_token" to refreshToken
    ).joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, StandardCharsets.UTF_8)}" }

    val requestBody = payload.toRequestBody(FORM_MEDIA_TYPE)
    val request = Request.Builder()
        .url(tokenUrl)
        .post(requestBody)
        .build()

    // use() closes the response whether parsing succeeds or throws.
    client.newCall(request).execute().use { response ->
        val body = response.body?.string()
        // A non-2xx status or an absent body both become a CustomException carrying the HTTP code
        // and message.
        if (!response.isSuccessful || body == null) {
            throw CustomException("OAuth token refresh failed: ${response.code} ${response.message}")
        }
        val tokenResponse = Gson().fromJson(body, GitlabOAuthTokenResponse::class.java)
        if (tokenResponse.accessToken.isNullOrBlank()) {
            throw CustomException("OAuth token refresh failed: empty access token")
        }
        // Both tokens must be non-blank, because the stored refresh token is what the next renewal
        // sends.
        if (tokenResponse.refreshToken.isNullOrBlank()) {
            throw CustomException("OAuth token refresh failed: empty refresh token")
        }
        return tokenResponse
    }
}

/**
 * Absolute expiry in epoch seconds: created_at 1700000000 and expires_in 7200 give 1700007200.
 * Without created_at the current time is used, and without expires_in the result is null.
 */
private fun calculateGitlabExpiresAtSeconds(response: GitlabOAuthTokenResponse): Long? {
    val expiresIn = response.expiresIn ?: return null
    val createdAt = response.createdAt ?: (System.currentTimeMillis() / 1000)
    return createdAt + expiresIn
}

/**
 * 获取coderider auth token
 */
fun getCoderiderAuthToken(): String? {
    // The GitLab token is renewed first, so a following refreshMetaData call sees the current
    // OAuth state.
    refreshGitlabOAuthTokenIfExpired()
    var currentDateTime = LocalDateTime.now(ZoneOffset.UTC)
    val utcDateTime = currentDateTime.atZone(ZoneOffset.UTC)
    val currentTimeInUtc: Instant = utcDateTime.toInstant()
    // 定义时间格式
    val formatter = DateTimeFormatter.ISO_DATE_TIME

    // Returns null while login is required; the OAuth check above has already run by then.
    if (CockpitConfiguration.instance.needLogin()) {
        // uninitialized, so skip
        return null
    }
    // A missing Coderider token is always fetched; otherwise it is fetched only when its stored
    // expiry has passed.
    if(CockpitConfiguration.instance.state.coderiderAuthToken == null) {
        coderiderClient.refreshMetaData();
    }else{
        // 0. check if token is expired
        val expiredAtTime = CockpitConfiguration.instance.state.coderiderAuthTokenExpiredAt?.let {
            // 解析时间
            LocalDateTime.parse(it, formatter)
                .atZone(ZoneOffset.UTC)
                .toInstant()
        }
        // 如果过期 则重新获取 token
        if(expiredAtTime != null && currentTimeInUtc.isAfter(expiredAtTime)) {
            coderiderClient.refreshMetaData();
        }
    }

    // This can still be null if refreshMetaData did not store a token.
    return CockpitConfiguration.instance.state.coderiderAuthToken
}
