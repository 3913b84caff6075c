/*
 * Turns JSON messages from the webview into IDE actions: handle reads the "command" field and
 * sends each command to PAT login, OAuth login, the issue and merge-request handlers, page-routing
 * setup or model export. Results and errors go back to the page through sendToWebview. PAT login
 * stores the token, checks it with the backend and restores the earlier credentials if the check
 * fails. OAuth login uses the authorization-code flow with PKCE, which needs a local HTTP listener
 * on a fixed port to receive the browser redirect. The session, server and executor are shared as
 * file-level state and changed only under a lock. The calls run in this order: start the session,
 * start the server, open the browser, wait for the code, finish the session, exchange the code for
 * tokens, store the credentials and log in.
 */
package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.client.CoderiderClient
import cn.lordario.kilo.jetbrains.client.coderiderClient
import cn.lordario.kilo.jetbrains.client.refreshOtherProjects
import cn.lordario.kilo.jetbrains.common.BackendServer
import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.common.GlobalStatus
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.LoginServerDiscovery
import cn.lordario.kilo.jetbrains.common.LoginViaOAuth
import cn.lordario.kilo.jetbrains.common.LoginViaPAT
import cn.lordario.kilo.jetbrains.common.MessageTip
import cn.lordario.kilo.jetbrains.common.OAuthLoginPayload
import cn.lordario.kilo.jetbrains.common.Routed
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.utils.generateOkHttpClientBuilder
import cn.lordario.kilo.jetbrains.utils.getSystemInfo
import cn.lordario.kilo.jetbrains.utils.getThemeIsDark
import cn.lordario.kilo.jetbrains.utils.webLaunchInScope
import cn.lordario.kilo.jetbrains.utils.writeFile

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.sina.weibo.agent.core.PluginContext
import com.sina.weibo.agent.core.ServiceProxyRegistry
import com.sina.weibo.agent.ipc.proxy.interfaces.ExtHostCommandsProxy
import com.sina.weibo.agent.util.await
import com.sina.weibo.agent.webview.WebViewInstance
import com.sina.weibo.agent.webview.WebviewMessageProxy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.cancellation.CancellationException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Shared by every ProxyMessageService instance; set and cleared only inside
 * synchronized(oauthServerLock) blocks, and non-null only while a callback listener is running.
 */
private var oauthServer: HttpServer? = null
private var oauthServerExecutor: ExecutorService? = null
/**
 * The login currently waiting for a redirect; the callback handler checks the returned state
 * against it and delivers the code through its future.
 */
private var oauthLoginSession: ProxyMessageService.OAuthLoginSession? = null

/** The answers of this proxy go to the hosted extension's page. */
private fun sendToWebview(msg: Any, project: Project) = sendToAgentPage(msg, project)

class ProxyMessageService : WebviewMessageProxy {
    private val logger = Logger.getInstance("LoginMessageService")
    // The port is fixed because it is part of oauthRedirectUri, which must match in both the
    // authorize request and the token exchange, so only one listener can bind it at a time.
    private val oauthCallbackPort = 8203
    private val oauthRedirectUri = "http://localhost:${oauthCallbackPort}"
    // Requested in the authorize URL and also saved to the configuration after an OAuth login
    // succeeds.
    private val oauthScopes = "api"
    // Monitor for the session and server fields; startOAuthSession, finishOAuthSession and
    // ensureOAuthServer all synchronize on it.
    private val oauthServerLock = Any()

    // Returns true or false when a command was handled with a definite outcome, and null for
    // unknown commands, failures and some handled commands; execute turns null into false.
    suspend fun handle(msg: String?, project: Project, webViewInstance: WebViewInstance?): Boolean? {
        val msgJsonObject = JsonParser.parseString(msg).asJsonObject
        val command = msgJsonObject["command"]?.asString ?: ""
        val requestId = msgJsonObject["requestId"]?.asString ?: ""

        val os = System.getProperty("os.name").lowercase()
        // 登录消息中带有令牌等凭据，不写入日志
        val loggedMsg = if (command.startsWith("loginVia")) "***" else msg
        logger.debug("command: ${command}, requestId: ${requestId}, msg: ${loggedMsg}")

        try {
            when (command) {
                "loginViaPAT" -> {
                    // Gson maps the whole message onto LoginViaPAT; the host loses its trailing
                    // slash before it is used as the backend URL.
                    val loginViaPAT: LoginViaPAT? = msg?.let { Gson().fromJson<LoginViaPAT>(it, LoginViaPAT::class.java) }

                    loginViaPAT?.let {
                        handleLoginViaPAT(it.coderiderHost.removeSuffix("/"), it.token, project)
                        // The token is saved only when savePAT is exactly true; a null or false
                        // value stores the flag but leaves gitlabPAT unchanged.
                        CockpitConfiguration.getInstance().state?.let { configure ->
                            configure.savePAT = it.savePAT
                            if (it.savePAT == true) {
                                configure.gitlabPAT = it.token
                            }
                        }
                        refreshOtherProjects(project)
                    }
                    // Returns null, so execute reports false even after a successful PAT login;
                    // the result reaches the page through webview messages instead.
                    return null
                }

                "loginViaOAuth" -> {
                    val loginViaOAuth = msg?.let { Gson().fromJson(it, LoginViaOAuth::class.java) }
                    loginViaOAuth?.let { request ->
                        webLaunchInScope {
                            runCatching {
                                handleLoginViaOAuth(request.payload, project)
                            }.onFailure { error ->
                                logger.warn("OAuth login failed: ${error.message}", error)
                                sendToWebview(
                                    MessageTip(
                                        command = "error",
                                        tip = "OAuth login failed: ${error.message ?: "unknown error"}"
                                    ),
                                    project
                                )
                            }
                        }
                    }
                    return true
                }

                "issueMrGetIssue", "issueMrOpenProject", "issueMrGetDiff" -> {
                    // Null msg gives null; otherwise the handler's own result is returned
                    // unchanged.
                    return msg?.let { GitlabHandler.handle(project, command, it) }
                }

                "command" -> {
                    return msg?.let {
                        GitlabHandler.handle(project, command, it)
                    }
                }

                "routed" -> {
                    val routed: Routed? = Gson().fromJson(msg, Routed::class.java)
                    routed?.let {
                        val osName = System.getProperty("os.name").lowercase()
                        // The page gets the OS name and theme on every route; macOS is reported as
                        // "darwin", and any other system as its lowercased os.name value.
                        sendToWebview(
                            GlobalStatus(
                                global = mutableMapOf(
                                    "os" to if (SystemInfo.isMac) "darwin" else osName,
                                    "theme" to getThemeIsDark()
                                )
                            ), project
                        )
                        // Only the issue/merge-request page needs extra setup and returns true;
                        // every other route returns null after the status is sent.
                        if (it.page == "/issue_mr") {
                            logger.debug("initIssueMr begin")
                            IssueHandler.initIssueMr(project)
                            logger.debug("initIssueMr end")
                            return true
                        }
                    }
                    return null
                }

                "exportModelList" -> {
                    // 导出VSCode的模型列表数据
                    logger.debug("exportModelList: Handling model export")
                    val models = msgJsonObject.get("models")
                    // A missing field and an explicit JSON null are both treated as "no data" and
                    // give false.
                    if (models != null && !models.isJsonNull) {
                        // The 14-digit timestamp makes each export's file name unique to the
                        // second, so repeated exports don't overwrite each other unless they fall
                        // within the same second.
                        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                        val filename = "coderider_model_${timestamp}.json"
                        val gson = GsonBuilder().setPrettyPrinting().create()
                        val jsonContent = gson.toJson(models)
                        writeFile(project, filename, jsonContent)
                        // asJsonArray throws if "models" is not an array; the catch below then
                        // reports the error and handle returns null.
                        logger.info("exportModelList: Successfully saved VSCode model data with ${models.asJsonArray.size()} models")
                        return true
                    } else {
                        logger.warn("exportModelList: No model data in message payload")
                        return false
                    }
                }

                else -> return null
            }
        } catch (e: Throwable) {
            // Rethrowing keeps coroutine cancellation working; if it were caught here, a cancelled
            // scope would go on as if the request had failed normally.
            if (e is CancellationException) throw e
            // Other failures are reported to the webview here, and handle returns null, which
            // execute turns into false.
            e.printStackTrace()
            sendToWebview(
                MessageTip(command = "error", tip = "Request failed: ${e.message ?: "unknown error"}"),
                project
            )
        }



        return null
    }

    // 通过扩展命令把系统信息设置为 User-Agent
    private suspend fun injectVSUserAgent(project: Project) {
        // Fetches the extension host's commands proxy over the plugin's RPC channel, then runs a
        // contributed command with the system-info string. It throws IllegalStateException when
        // either the RPC protocol or the proxy is missing.
        val pluginContext = PluginContext.getInstance(project)
        val rpc = pluginContext.rpcProtocol ?: throw IllegalStateException("RPC protocol is null; cannot inject UA")
        val proxyObj = rpc.getProxy(ServiceProxyRegistry.ExtHostContext.extHostCommands)
            ?: throw IllegalStateException("ExtHostCommands proxy not found; cannot inject UA")

        val proxy = proxyObj as ExtHostCommandsProxy
        val ua = getSystemInfo()
        await(proxy.executeContributedCommand("coderider-kilo.setUserAgent", ua))
    }

    // Replaces the shared coderiderClient with one for the given URL and loads its public
    // configuration. The discovery message reports the configured git host, not the URL passed in.
    private fun handleDiscoverServers(url: String, project: Project) {

        coderiderClient = CoderiderClient(url)
        coderiderClient.queryPublicConfig()

        val configuration = CockpitConfiguration.getInstance()
        val gitlabUrl = configuration.state.gitlabHost

        val msg = LoginServerDiscovery(
            gitlab = BackendServer(url = gitlabUrl)
        )

        sendToWebview(msg, project)

    }

    private fun handleLoginViaPAT(url: String, PAT: String, project: Project) {
        var tempUrl = url
        // One specific host value is rewritten to a different backend host before the client is
        // built; any other URL is used as given.
        if (tempUrl == "https://jihulab.com") {
            tempUrl = "https://coderider.jihulab.com"
        }

        coderiderClient = CoderiderClient(tempUrl)
        val configState = CockpitConfiguration.getInstance().state
        // Snapshot of every credential field, so the finally block can restore all of them if
        // validation does not complete.
        val previousAccessToken = configState.gitlabAccessToken
        val previousRefreshToken = configState.gitlabRefreshToken
        val previousExpiresAt = configState.gitlabAccessTokenExpiresAt
        val previousClientId = configState.gitlabOAuthClientId
        val previousScopes = configState.gitlabOAuthScopes
        val previousPAT = configState.gitlabPAT
        var validated = false
        try {
            // OAuth fields are cleared before the PAT is stored. If refreshMetaData fails, the
            // previous credentials are restored.
            CockpitConfiguration.getInstance().state?.gitlabAccessToken = null
            CockpitConfiguration.getInstance().state?.gitlabRefreshToken = null
            CockpitConfiguration.getInstance().state?.gitlabAccessTokenExpiresAt = null
            CockpitConfiguration.getInstance().state?.gitlabOAuthClientId = null
            CockpitConfiguration.getInstance().state?.gitlabOAuthScopes = null
            CockpitConfiguration.getInstance().state?.gitlabPAT = PAT
            // This call validates the PAT: validated becomes true only if it returns normally. A
            // throw leaves validated false, and finally then rolls back the cleared and
            // overwritten fields.
            coderiderClient.refreshMetaData()
            validated = true
        } catch (e: CustomException) {
            var message = "请检查您的访问令牌是否有效: ${e.message}"
            // A license error from the backend gets a localized message instead of the generic
            // "check your token" tip.
            if (e.message?.contains("License Invalid") == true) {
                message = getMessage("enterprise.coderider.license.invalid")
            }
            e.printStackTrace()

            val msg = MessageTip(command = "error", tip = message)
            sendToWebview(msg, project)
            return
        } catch (e: Throwable) {
            e.printStackTrace()

            val msg = MessageTip(command = "error", tip = "请检查您的访问令牌是否有效: ${e.message}")
            sendToWebview(msg, project)
            return
        } finally {
            // Runs before the returns in both catch blocks, so the earlier credentials are already
            // back in place when the error tip is visible.
            if (!validated) {
                configState.gitlabAccessToken = previousAccessToken
                configState.gitlabRefreshToken = previousRefreshToken
                configState.gitlabAccessTokenExpiresAt = previousExpiresAt
                configState.gitlabOAuthClientId = previousClientId
                configState.gitlabOAuthScopes = previousScopes
                configState.gitlabPAT = previousPAT
            }
        }

        logUserIn()
        logger.info("command: handleLoginViaPAT, User Login Success!,url:" + url)
    }

    // Shared by both login paths, so both activate tracking the same way after success.
    private fun logUserIn() {
        TrackService.activate();
    }

    private fun handleLoginViaOAuth(payload: OAuthLoginPayload, project: Project) {
        val gitlabHost = payload.gitlabHost.trim().removeSuffix("/")
        val coderiderHost = payload.coderiderHost.trim().removeSuffix("/")
        val clientId = payload.clientId
        // A blank or whitespace-only invite code becomes null, so it is handled the same as no
        // code at all.
        val inviteCode = payload.inviteCode?.trim()?.takeIf { it.isNotEmpty() }

        if (gitlabHost.isBlank() || coderiderHost.isBlank() || clientId.isBlank()) {
            sendToWebview(
                MessageTip(
                    command = "error",
                    tip = "OAuth configuration is incomplete. Check host and client ID."
                ),
                project
            )
            return
        }

        // Both secrets are fresh random values for each attempt; state ties the redirect to this
        // attempt, and the verifier is sent only in the token exchange.
        val state = generateSecret()
        val codeVerifier = generateSecret()
        val codeChallenge = createCodeChallenge(codeVerifier)
        val authUrl = buildOAuthAuthorizeUrl(gitlabHost, clientId, state, codeChallenge)

        val codeFuture = CompletableFuture<String>()
        val session = OAuthLoginSession(state, codeFuture)
        // The session is registered before the server starts, so a redirect that arrives at once
        // still finds a session to check against.
        if (!startOAuthSession(session)) {
            sendToWebview(
                MessageTip(command = "error", tip = "OAuth login is already in progress. Please wait."),
                project
            )
            return
        }
        try {
            ensureOAuthServer()
        } catch (e: Throwable) {
            // Clearing the session on a server start failure (for example, port already bound)
            // keeps a dead session from blocking the next attempt.
            finishOAuthSession(session)
            throw e
        }

        sendToWebview(
            MessageTip(command = "info", tip = "OAuth login started. Waiting for the redirect..."),
            project
        )

        val authCode = try {
            BrowserUtil.browse(authUrl)
            // Waits up to 120 seconds for handleOAuthCallback to complete the future. A timeout or
            // any other error sends a tip and ends the login.
            codeFuture.get(120, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            val message = when (e) {
                is TimeoutException -> "OAuth login timed out. Please try again."
                else -> "OAuth login failed: ${e.message ?: "unknown error"}"
            }
            sendToWebview(
                MessageTip(command = "error", tip = message),
                project
            )
            return
        } finally {
            // Runs on success and on failure, so the listener and its thread are stopped before
            // the token exchange starts.
            finishOAuthSession(session)
        }

        // Throws CustomException on an HTTP error; the exception goes up to the runCatching in
        // handle, which reports it.
        val tokenResponse = exchangeOAuthToken(gitlabHost, clientId, authCode, codeVerifier)
        if (tokenResponse.accessToken.isBlank()) {
            sendToWebview(
                MessageTip(command = "error", tip = "OAuth login failed: empty access token."),
                project
            )
            return
        }

        coderiderClient = CoderiderClient(coderiderHost)
        // Null unless both fields are present; for example, createdAt 1000 and expiresIn 7200 give
        // expiresAt 8200.
        val expiresAt = tokenResponse.createdAt?.let { created ->
            tokenResponse.expiresIn?.let { expiresIn -> created + expiresIn }
        }

        val configState = CockpitConfiguration.getInstance().state
        configState.gitlabAccessToken = tokenResponse.accessToken
        configState.gitlabRefreshToken = tokenResponse.refreshToken
        configState.gitlabAccessTokenExpiresAt = expiresAt
        configState.gitlabOAuthClientId = clientId
        configState.gitlabOAuthScopes = oauthScopes
        // With savePAT not true, any stored PAT is dropped, so the OAuth token becomes the only
        // stored git credential.
        if (configState.savePAT != true) {
            configState.gitlabPAT = null
        }
        configState.gitlabHost = gitlabHost
        configState.coderiderServerHost = coderiderHost

        // Credentials and hosts are written to the configuration before this call.
        coderiderClient.loginWithGitlabToken(tokenResponse.accessToken, true, inviteCode)

        logUserIn()
        refreshOtherProjects()
        sendToWebview(
            MessageTip(command = "success", tip = "OAuth login succeeded."),
            project
        )
    }

    // Refuses only while another session's code is still pending. A session whose future has
    // completed can be replaced even if it has not been finished yet.
    private fun startOAuthSession(session: OAuthLoginSession): Boolean {
        synchronized(oauthServerLock) {
            if (oauthLoginSession != null && !oauthLoginSession!!.codeFuture.isDone) {
                return false
            }
            oauthLoginSession = session
            return true
        }
    }

    private fun finishOAuthSession(session: OAuthLoginSession) {
        synchronized(oauthServerLock) {
            // Identity comparison, not data-class equality: a session that was already replaced
            // cannot stop the listener that belongs to the newer session.
            if (oauthLoginSession === session) {
                // stop(0) closes the listener without waiting for exchanges in progress, and
                // shutdownNow interrupts the callback thread.
                oauthServer?.stop(0)
                oauthServerExecutor?.shutdownNow()
                oauthServer = null
                oauthServerExecutor = null
                oauthLoginSession = null
            }
        }
    }

    private fun ensureOAuthServer() {
        synchronized(oauthServerLock) {
            // Idempotent: a second call while a listener exists leaves it running.
            if (oauthServer != null) return
            // A single thread handles callbacks one after another, so two redirects never complete
            // the same future at the same time.
            val executor = Executors.newSingleThreadExecutor()
            val server = try {
                // Binds only to the loopback interface, so the redirect can reach it only from
                // this machine.
                HttpServer.create(InetSocketAddress("127.0.0.1", oauthCallbackPort), 0)
            } catch (e: Throwable) {
                // The executor is created first, so it must be shut down here, or its thread would
                // outlive a failed bind.
                executor.shutdownNow()
                throw e
            }
            server.createContext("/") { exchange -> handleOAuthCallback(exchange) }
            server.executor = executor
            try {
                server.start()
            } catch (e: Throwable) {
                server.stop(0)
                executor.shutdownNow()
                throw e
            }
            oauthServer = server
            oauthServerExecutor = executor
        }
    }

    // Checks run in this order: method, active session, required parameters, then state. Each
    // rejection sends an HTML error page and leaves the future incomplete, so the login keeps
    // waiting.
    private fun handleOAuthCallback(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET") {
            respondHtml(exchange, 405, "Method not allowed.")
            return
        }

        val params = parseQueryParams(exchange.requestURI.rawQuery)
        val code = params["code"]
        val returnedState = params["state"]

        val session = oauthLoginSession
        if (session == null) {
            respondHtml(exchange, 409, "No login in progress.")
            return
        }
        if (code.isNullOrBlank() || returnedState.isNullOrBlank()) {
            respondHtml(exchange, 400, "Missing code or state.")
            return
        }
        // 回调中的 state 必须与本次登录生成的一致
        if (returnedState != session.state) {
            respondHtml(exchange, 400, "Invalid state.")
            return
        }

        try {
            // The page is sent before the future completes because completion releases the waiting
            // login, which then stops this server. finally still delivers the code if writing the
            // response throws.
            respondHtml(exchange, 200, "Login completed. You can close this tab.")
        } finally {
            if (!session.codeFuture.isDone) {
                session.codeFuture.complete(code)
            }
        }
    }

    // Sends a form-encoded POST carrying the authorization code and the PKCE verifier. A non-2xx
    // status or a missing body throws CustomException; otherwise Gson maps the JSON reply onto
    // OAuthTokenResponse.
    private fun exchangeOAuthToken(
        gitlabHost: String,
        clientId: String,
        code: String,
        codeVerifier: String
    ): OAuthTokenResponse {
        // The trailing slash is removed again, so hosts passed in with or without it give the same
        // endpoint.
        val url = "${gitlabHost.removeSuffix("/")}/oauth/token"
        val params = listOf(
            "client_id" to clientId,
            "redirect_uri" to oauthRedirectUri,
            "grant_type" to "authorization_code",
            "code" to code,
            "code_verifier" to codeVerifier
        ).joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, StandardCharsets.UTF_8)}"
        }

        val request = Request.Builder()
            .url(url)
            .post(params.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
            .build()

        val client = generateOkHttpClientBuilder().build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            if (!response.isSuccessful || body == null) {
                throw CustomException("OAuth token exchange failed: ${response.code} ${response.message}")
            }
            return Gson().fromJson(body, OAuthTokenResponse::class.java)
        }
    }

    // Only the values are URL-encoded; the keys are fixed and safe as written. mapOf keeps
    // insertion order, so the query string always lists the parameters in the same order.
    private fun buildOAuthAuthorizeUrl(
        gitlabHost: String,
        clientId: String,
        state: String,
        codeChallenge: String
    ): String {
        val base = "${gitlabHost.removeSuffix("/")}/oauth/authorize"
        val params = mapOf(
            "client_id" to clientId,
            "redirect_uri" to oauthRedirectUri,
            "response_type" to "code",
            "state" to state,
            "scope" to oauthScopes,
            "code_challenge" to codeChallenge,
            "code_challenge_method" to "S256"
        ).entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, StandardCharsets.UTF_8)}"
        }
        return "$base?$params"
    }

    // 32 random bytes encode to 43 URL-safe Base64 characters without padding, which can go
    // straight into a query string.
    private fun generateSecret(bytes: Int = 32): String {
        val buffer = ByteArray(bytes)
        SecureRandom().nextBytes(buffer)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer)
    }

    // The S256 PKCE challenge is the SHA-256 of the verifier's UTF-8 bytes, encoded the same way
    // as the secrets; 32 hash bytes give 43 characters.
    private fun createCodeChallenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(verifier.toByteArray(StandardCharsets.UTF_8))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash)
    }

    // Splits the raw query on '&' and decodes each key and value. Parts with no '=' or an empty
    // key are dropped; for "code=a%20b&=y&flag" the result is {code="a b"}. For duplicate keys,
    // the last value wins.
    private fun parseQueryParams(query: String?): Map<String, String> {
        if (query.isNullOrBlank()) return emptyMap()
        return query.split("&")
            .mapNotNull { part ->
                val idx = part.indexOf('=')
                if (idx <= 0) return@mapNotNull null
                val key = URLDecoder.decode(part.substring(0, idx), StandardCharsets.UTF_8)
                val value = URLDecoder.decode(part.substring(idx + 1), StandardCharsets.UTF_8)
                key to value
            }
            .toMap()
    }

    private fun respondHtml(exchange: HttpExchange, status: Int, message: String) {
        val html = """
            <!doctype html>
            <html lang="en">
              <head>
                <meta charset="utf-8" />
                <title>OAuth Login</title>
              </head>
              <body>
                <p>$message</p>
              </body>
            </html>
        """.trimIndent()
        val bytes = html.toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        // The length is the UTF-8 byte count, not the character count, so non-ASCII messages are
        // not truncated.
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    // Adapts handle to the proxy interface: the webview instance is passed through, and a null
    // result becomes false.
    override suspend fun execute(msg: String?, project: Project, webViewInstance: WebViewInstance): Boolean {
        val msgJsonObject = JsonParser.parseString(msg).asJsonObject
        val command = msgJsonObject["command"]?.asString
        return handle(msg, project, webViewInstance) ?: false
    }

    // Pairs this attempt's expected state with the future that the callback completes with the
    // authorization code.
    data class OAuthLoginSession(
        val state: String,
        val codeFuture: CompletableFuture<String>
    )

    // SerializedName maps the endpoint's snake_case fields; every field except the access token is
    // optional and defaults to null when absent.
    private data class OAuthTokenResponse(
        @SerializedName("access_token") val accessToken: String,
        @SerializedName("refresh_token") val refreshToken: String? = null,
        @SerializedName("expires_in") val expiresIn: Long? = null,
        @SerializedName("created_at") val createdAt: Long? = null
    )
}
