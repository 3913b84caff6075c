/*
 * Hosts the JCEF login page and carries out the commands that page posts: reading or clearing the
 * saved PAT, reporting the host, server discovery, public-config fetch, PAT login and storage
 * calls. On init the class subscribes to theme changes and builds the browser. createBrowser loads
 * the page, installs a JS query handler that dispatches on the "command" field, and adds a load
 * handler that re-injects the query and the theme after each load. Replies go back through
 * sendToWebview rather than as query results. A successful PAT login replaces the shared
 * coderiderClient and marks every tracked project as logged in.
 */
package cn.lordario.kilo.jetbrains.auth

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.client.CoderiderClient
import cn.lordario.kilo.jetbrains.client.coderiderClient
import cn.lordario.kilo.jetbrains.common.BackendServer
import cn.lordario.kilo.jetbrains.common.CommandRequest
import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.common.DiscoverServers
import cn.lordario.kilo.jetbrains.common.GetPublicConfig
import cn.lordario.kilo.jetbrains.common.GetResponse
import cn.lordario.kilo.jetbrains.common.GlobalStatus
import cn.lordario.kilo.jetbrains.common.LastCoderiderServerHost
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.LoginServerDiscovery
import cn.lordario.kilo.jetbrains.common.LoginViaPAT
import cn.lordario.kilo.jetbrains.common.MessageTip
import cn.lordario.kilo.jetbrains.common.PublicConfig
import cn.lordario.kilo.jetbrains.common.Route
import cn.lordario.kilo.jetbrains.common.SavedPat
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.constants.pluginWebViewUrl
import cn.lordario.kilo.jetbrains.factories.CustomLifeSpanHandler
import cn.lordario.kilo.jetbrains.factories.CustomerRequestHandler
import cn.lordario.kilo.jetbrains.factories.SchemeHandlerRegistrar
import cn.lordario.kilo.jetbrains.services.StorageService
import cn.lordario.kilo.jetbrains.services.TrackService
import cn.lordario.kilo.jetbrains.services.executeInitJavaScript
import cn.lordario.kilo.jetbrains.toolWindow.cockpitToolWindowFactory
import cn.lordario.kilo.jetbrains.toolWindow.projects
import cn.lordario.kilo.jetbrains.utils.sendToWebview
import cn.lordario.kilo.jetbrains.utils.updateTheme
import cn.lordario.kilo.jetbrains.utils.webLaunchInScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.cef.browser.CefBrowser
import org.cef.handler.CefLoadHandlerAdapter

/**
 * File-level logger used for the handler's debug trace, creation errors and the login-success
 * line.
 */
val logger = Logger.getInstance("Login Logger")

class LoginPluginWindow(project: Project) {

    private val coroutineScope = CoroutineScope(Dispatchers.Default)

    private fun launchInScope(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch {
            block()
        }
    }
    // Assigned only after createBrowser returns; the query and load callbacks installed inside
    // createBrowser read it when they fire, not when they are installed.
    private var webView: JBCefBrowser? = null

    init {
        // The connection is tied to the project as its disposable, so the theme subscription ends
        // when the project is disposed.
        ApplicationManager.getApplication().messageBus
            .connect(project)
            .subscribe(LafManagerListener.TOPIC, LafManagerListener {
                onThemeChanged()
            })
        // If JCEF is unsupported or browser creation throws, webView stays null and contentPane
        // falls back to MissingJcefPanel.
        webView = try {
            if (JBCefApp.isSupported()) createBrowser(project) else null
        } catch (e: Exception) {
            logger.error(e)
            null
        }
    }

    // Reloads the login page in place; this is a no-op when no browser exists. Refresh calls this
    // on every login window while a login is still needed.
    fun reload() {
        webView?.cefBrowser?.loadURL(pluginWebViewUrl)
    }

    // Pushes the current IDE theme to the page. Runs on every look-and-feel change and after every
    // finished page load.
    private fun onThemeChanged() {
        webView?.let { updateTheme(it) }
    }

    // The lifespan and request handlers attach to the cefBrowser before loadURL, so the first load
    // already passes through them. Disposer.register ties the browser's lifetime to the project.
    private fun createBrowser(project: Project): JBCefBrowser {
        val config = CockpitConfiguration.getInstance().state
        val browser = JBCefBrowser.createBuilder()
            .setEnableOpenDevToolsMenuItem(true)
            .build()
        val jbCefClient = browser.jbCefClient
        jbCefClient.addLifeSpanHandler(CustomLifeSpanHandler(), browser.cefBrowser)
        jbCefClient.addRequestHandler(CustomerRequestHandler(), browser.cefBrowser)
        registerAppSchemeHandler()
        browser.loadURL(pluginWebViewUrl)
        Disposer.register(project, browser)
        // Bridge from page to plugin; it is handed to executeInitJavaScript after every finished
        // load so the page can post messages to the handler below.
        val myJSQueryOpenInBrowser = JBCefJSQuery.create(browser)

        ChatHandler.init(project)

        // Dispatches commands sent from the login webview
        myJSQueryOpenInBrowser.addHandler { msg ->
            val msgJsonObject: JsonObject = JsonParser.parseString(msg).asJsonObject
            val command = msgJsonObject["command"].asString
            val requestId = msgJsonObject.get("requestId")?.asString ?: ""
            // Lowercased OS name; the mounted branch rewrites any value containing "mac" to
            // "darwin", e.g. "mac os x" becomes "darwin" while "windows 11" is sent as is.
            var os = System.getProperty("os.name").lowercase()

            // PAT login messages carry the token, so only that command's body is replaced with a
            // placeholder in the debug log.
            val loggedMsg = if (command == "loginViaPAT") "<redacted>" else msg
            logger.debug("command: $command, requestId: $requestId, msg: $loggedMsg")
            // Every branch returns null, so the query itself never answers; failures inside a
            // branch are printed and swallowed.
            runCatching {
                when (command) {
                    "routed" -> return@addHandler null
                    "clearLastPAT" -> {
                        config.gitlabPAT = null
                        return@addHandler null
                    }
                    "getConfigCodeRiderHost" -> {
                        val response = GetResponse(
                            "getConfigCodeRiderHostResponse",
                            LastCoderiderServerHost(config.coderiderServerHost.removeSuffix("/")),
                            requestId
                        )
                        sendToWebview(response, webView!!)
                        return@addHandler null
                    }
                    "getLastPAT" -> {
                        // The reply type is the command name plus "Response", i.e.
                        // "getLastPATResponse"; the saved PAT may be null.
                        val response = GetResponse("${command}Response", SavedPat(config.gitlabPAT), requestId)
                        webView?.let { sendToWebview(response, it) }
                        return@addHandler null
                    }
                    "mounted" -> {
                        // Order on mount: theme first, then the OS in the global store, then a
                        // route to the login screen.
                        updateTheme(webView!!)
                        if (os.contains("mac")) {
                            os = "darwin"
                        }
                        sendToWebview(
                            GlobalStatus(store = mutableMapOf("os" to os)),
                            webView!!
                        )
                        sendToWebview(Route("route", "/login"), webView!!)
                        return@addHandler null
                    }
                    "loginViaPAT" -> {
                        val data: LoginViaPAT? = msg?.let { Gson().fromJson(msg, LoginViaPAT::class.java) }
                        if (data != null) {
                            // handleLoginViaPAT shows its own error tips and returns normally, so
                            // the steps below run whether or not the login succeeded.
                            handleLoginViaPAT(data.coderiderHost.removeSuffix("/"), data.token, data.inviteCode)
                            CockpitConfiguration.getInstance().state.savePAT = data.savePAT
                            // Resets dismissed notifications, the same reset the plugin cleaner
                            // does before unload.
                            ComposerConfiguration.getInstance().state.dismissedNotificationIds = null
                            if (data.savePAT) {
                                // handleLoginViaPAT has already written this token to gitlabPAT
                                // before contacting the server; this write repeats it when savePAT
                                // is true.
                                CockpitConfiguration.getInstance().state.gitlabPAT = data.token
                            }
                        }
                        return@addHandler null
                    }
                    "loginDiscoverServers" -> {
                        val data: DiscoverServers? = msg?.let { Gson().fromJson(msg, DiscoverServers::class.java) }
                        if (data != null) {
                            // Discovery errors are caught here and shown as an error tip that
                            // carries the exception message, instead of reaching the outer
                            // runCatching.
                            runCatching { handleDiscoverServers(data.url) }.onFailure { e ->
                                e.printStackTrace()
                                val messageTip = MessageTip(
                                    level = "error",
                                    message = "请检查您的访问网址是否有效: ${e.message}"
                                )
                                webView?.let { sendToWebview(messageTip, it) }
                            }
                        }
                        return@addHandler null
                    }
                    "getPublicConfig" -> {
                        webLaunchInScope {
                            // A TypeToken keeps the generic argument, so Gson builds payload as
                            // GetPublicConfig instead of a plain map.
                            val reqType = object : TypeToken<CommandRequest<GetPublicConfig>>() {}.type
                            val req: CommandRequest<GetPublicConfig>  = Gson().fromJson(msg, reqType)
                            CockpitConfiguration.getInstance().state.coderiderServerHost = req.payload.instanceUrl
                            coderiderClient = CoderiderClient(req.payload.instanceUrl.removeSuffix("/"))

                            runCatching {
                                // The reply is built from configuration fields read after
                                // queryPublicConfig returns; the second PublicConfig field is
                                // always an empty string, and the reply echoes the parsed
                                // request's requestId.
                                coderiderClient.queryPublicConfig()
                                val response = GetResponse(
                                    "${command}Response",
                                    PublicConfig(
                                        CockpitConfiguration.getInstance().state.gitlabHost,
                                        "",
                                        CockpitConfiguration.getInstance().state.securityStatement,
                                        CockpitConfiguration.getInstance().state.gitlabPatUrl
                                    ),
                                    req.requestId
                                )
                                webView?.let { sendToWebview(response, it) }
                            }.onFailure {
                                it.printStackTrace()
                                val messageTip = MessageTip(
                                    level = "error",
                                    message = "请检查您的访问网址是否有效: ${it.message}"
                                )
                                webView?.let { sendToWebview(messageTip, it) }
                            }
                        }
                        return@addHandler null
                    }
                    "setItem", "getItem", "removeItem" -> {
                        // Storage commands go to StorageService with the browser and the project;
                        // this branch falls through to the final null.
                        msg?.let { StorageService.handleWebviewMessage(it, webView!!, project) }
                    }
                }
            }.onFailure {
                it.printStackTrace()
            }
            null
        }

        browser.jbCefClient.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadingStateChange(
                browser: CefBrowser,
                isLoading: Boolean,
                canGoBack: Boolean,
                canGoForward: Boolean,
            ) {
                // Runs each time loading stops, including after reload(), so the query bridge and
                // the theme are reapplied to every fresh page.
                if (!isLoading) {
                    executeInitJavaScript(browser, myJSQueryOpenInBrowser)
                    onThemeChanged()
                }
            }
        }, browser.cefBrowser)
        return browser
    }

    // A new MissingJcefPanel is built on each access while there is no browser.
    val contentPane: JComponent
        get() = webView?.component ?: MissingJcefPanel()

    private fun registerAppSchemeHandler() {
        // Called once per browser created; ensureRegistered is expected to tolerate repeated
        // calls.
        SchemeHandlerRegistrar.ensureRegistered()
    }

    // Replaces the shared client with one for the url as given, with no slash stripping.
    // Exceptions from queryPublicConfig propagate to the caller, which turns them into an error
    // tip. On success the configured GitLab host is sent back as the discovered server.
    private fun handleDiscoverServers(url: String) {
        coderiderClient = CoderiderClient(url)
        coderiderClient.queryPublicConfig()
        val gitlabUrl = CockpitConfiguration.getInstance().state.gitlabHost
        webView?.let { sendToWebview(LoginServerDiscovery(server = BackendServer(url = gitlabUrl)), it) }
    }

    private fun handleLoginViaPAT(url: String, PAT: String, inviteCode: String? = null) {
        // One exact host string is swapped for a fixed different host; any other url, including
        // that host with a trailing slash, passes through unchanged.
        val tempUrl = if (url == "https://jihulab.com") "https://coderider.jihulab.com" else url
        coderiderClient = CoderiderClient(tempUrl)
        try {
            // The PAT is stored before refreshMetaData runs and is not cleared if that call
            // throws.
            CockpitConfiguration.getInstance().state.gitlabPAT = PAT
            coderiderClient.refreshMetaData(inviteCode)
        } catch (e: CustomException) {
            var message = "请检查您的访问令牌是否有效: ${e.message}"
            // A "License Invalid" text in the exception swaps the generic token message for the
            // localized license message.
            if (e.message?.contains("License Invalid") == true) {
                message = getMessage("enterprise.coderider.license.invalid")
            }
            e.printStackTrace()
            val messageTip = MessageTip(
                level = "error",
                message = message
            )
            webView?.let { sendToWebview(messageTip, it) }
            return
        } catch (e: Throwable) {
            e.printStackTrace()
            val messageTip = MessageTip(
                level = "error",
                message = "请检查您的访问令牌是否有效: ${e.message}"
            )
            webView?.let { sendToWebview(messageTip, it) }
            return
        }
        logUserIn()
        logger.info("command: handleLoginViaPAT, User Login Success!,url:$url")
    }

    private fun logUserIn() {
        // Switches the tool window of every tracked project to the logged-in state, then activates
        // tracking.
        projects.forEach {
            cockpitToolWindowFactory?.loginSuccess(it)
        }
        TrackService.activate()
    }
}
