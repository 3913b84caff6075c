/*
 * Hosts the plugin's chat page in an embedded JCEF browser and routes messages from the page to
 * Kotlin handlers. Construction builds the browser only when JCEF is supported, loads
 * pluginWebViewUrl and hands the browser to the project's ComposerProvider, while contentPane
 * falls back to MissingJcefPanel when there is no browser. Each JSON message from the page is
 * parsed in the query handler, then handled on an IO coroutine: messages without a command go to
 * ComposerProvider.execute, and others go to a new MessageHandler. dispose reports the time the
 * page was open, disposes the browser and cancels the coroutine scope.
 */
package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.auth.MissingJcefPanel
import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import cn.lordario.kilo.jetbrains.constants.logger as constantsLogger
import cn.lordario.kilo.jetbrains.constants.pluginWebViewUrl
import cn.lordario.kilo.jetbrains.factories.CustomLifeSpanHandler
import cn.lordario.kilo.jetbrains.factories.CustomerRequestHandler
import cn.lordario.kilo.jetbrains.factories.SchemeHandlerRegistrar
import cn.lordario.kilo.jetbrains.utils.updateTheme

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefBrowserBuilder
import com.intellij.ui.jcef.JBCefJSQuery

import javax.swing.JComponent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.cef.browser.CefBrowser
import org.cef.handler.CefLoadHandlerAdapter

class CockpitChatWindow(val project: Project) : Disposable {

    /**
     * Owns every coroutine launched for page messages, and is cancelled in dispose.
     */
    private val ioCoroutineScope = CoroutineScope(Dispatchers.IO)

    val logger = Logger.getInstance("CockpitChatWindow")

    /**
     * Captured at construction, so dispose can subtract it from the current time to get how long
     * the page was open.
     */
    private val startTime = System.currentTimeMillis()

    var webView: JBCefBrowser? = null

    val gson = Gson()

    private val composerProvider = project.service<ComposerProvider>()

    init {
        try {
            // Stays null when JCEF is unsupported or browser creation throws, so every later use
            // goes through safe calls.
            webView = if (JBCefApp.isSupported()) createBrowser(project) else null
        } catch (e: Exception) {
            logger.error(e)
        }
        webView?.loadURL(pluginWebViewUrl)
        // Receives null when no browser exists.
        composerProvider.setBrowser(webView)
    }

    val contentPane: JComponent
        get() {
            if (webView == null) {
                return MissingJcefPanel()
            }
            return webView!!.component
        }

    fun reload() {
        // Scheduled on the UI thread, and does nothing if the browser was never created.
        invokeLater {
            webView?.cefBrowser?.loadURL(pluginWebViewUrl)
        }
    }

    private fun onThemeChanged() {
        webView?.let { updateTheme(project) }
    }

    override fun dispose() {
        try {
            // Elapsed milliseconds since construction: opened at 1000 and disposed at 61000
            // reports 60000. A failure here is only printed, so the browser and scope are still
            // released.
            TrackService.pageLeave(System.currentTimeMillis() - startTime)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        webView?.dispose()
        ioCoroutineScope.cancel()
    }


    private fun createBrowser(project: Project): JBCefBrowser {
        val browser = JBCefBrowserBuilder()
            .setEnableOpenDevToolsMenuItem(true)
            .build()

        // Channel the page uses to send strings to Kotlin, which is passed to
        // executeInitJavaScript once a load finishes.
        val myJSQueryOpenInBrowser = JBCefJSQuery.create(browser)

        myJSQueryOpenInBrowser.addHandler {
            // Every branch returns null, so the page never gets a direct reply from this handler.
            if (it == null) return@addHandler null
            val msgJsonObject = JsonParser.parseString(it).asJsonObject
            // Messages with no command field go to ComposerProvider as the raw string on the IO
            // scope, and errors there are only printed.
            if (!msgJsonObject.has("command")) {
                ioCoroutineScope.launch {
                    try {
                        project.service<ComposerProvider>().execute(it, browser)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
                return@addHandler null
            }
            val command = msgJsonObject.get("command").asString
            // A missing requestId becomes an empty string, so {"command":"x"} is handled with
            // requestId "".
            val requestId = msgJsonObject.get("requestId")?.asString ?: ""
            constantsLogger.debug("command: $command, requestId: $requestId, msg: $it")
            ioCoroutineScope.launch {
                try {
                    // A new MessageHandler is built for each message.
                    val messageHandler = MessageHandler(project, browser)
                    messageHandler.handle(
                        command = command,
                        requestId = requestId,
                        msg = it,
                        msgJsonObject = msgJsonObject
                    )
                } catch (t: Throwable) {
                    t.printStackTrace()
                    // Passes the command, requestId and exception message to handleError after
                    // printing the trace.
                    handleError(
                        browser = browser,
                        command = command,
                        requestId = requestId,
                        errMsg = t.message
                    )
                }
            }
            return@addHandler null
        }

        val client = browser.jbCefClient
        client.addLifeSpanHandler(CustomLifeSpanHandler(), browser.cefBrowser)
        client.addRequestHandler(CustomerRequestHandler(), browser.cefBrowser)

        registerAppSchemeHandler()

        client.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadingStateChange(
                browser: CefBrowser?,
                isLoading: Boolean,
                canGoBack: Boolean,
                canGoForward: Boolean
            ) {
                // Runs after every completed load, including reloads, so the init script and the
                // theme are applied again each time.
                if (!isLoading) {
                    executeInitJavaScript(browser, myJSQueryOpenInBrowser)
                    this@CockpitChatWindow.onThemeChanged()
                }
            }

        }, browser.cefBrowser)
        // Also ties the browser's disposal to the project's lifetime, in addition to this window's
        // dispose.
        Disposer.register(project, browser)
        ChatHandler.init(project)
        return browser
    }

    /**
     * Makes sure the plugin-wide resource handler for the app scheme is registered.
     */
    private fun registerAppSchemeHandler() {
        SchemeHandlerRegistrar.ensureRegistered()
    }

}
