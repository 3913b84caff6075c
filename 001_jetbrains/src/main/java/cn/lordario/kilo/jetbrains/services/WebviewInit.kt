@file:JvmName("WebviewInit")

package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.client.coderiderClient
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.utils.webLaunchInScope

import com.intellij.ui.jcef.JBCefJSQuery

import org.cef.browser.CefBrowser

private val logger = Logger.getInstance("WebviewInit")

/**
 * Installs the page-to-plug-in bridge in the page just loaded: the page calls
 * `window.sendMessageToIde(message)` (an object or a JSON string) and the query's handlers get
 * the message as JSON text. Then the page is told the bridge is ready (event "ideBridgeReady").
 */
fun executeInitJavaScript(browser: CefBrowser?, query: JBCefJSQuery) {
    val script = """
        (function () {
          window.sendMessageToIde = function (message) {
            var request = typeof message === 'string' ? message : JSON.stringify(message);
            ${query.inject("request")}
          };
          window.dispatchEvent(new Event('ideBridgeReady'));
        })();
    """.trimIndent()
    browser?.executeJavaScript(script, browser.url, 0)
}

/**
 * After a login shows the chat page: fetches the server's models and knowledge bases in the
 * background, so the chat page can offer them.
 */
fun initConfiguration() {
    webLaunchInScope {
        coderiderClient.syncModelConfig()
        try {
            coderiderClient.syncRagConfig()
        } catch (e: Exception) {
            logger.warn("Knowledge base sync failed", e)
        }
    }
}
