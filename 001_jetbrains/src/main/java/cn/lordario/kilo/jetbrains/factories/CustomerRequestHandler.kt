/*
 * CEF navigation filter. URLs that start with the plugin, workflow or rules webview domains load
 * in the embedded browser; every other navigation is cancelled and opened through BrowserUtil.
 */
package cn.lordario.kilo.jetbrains.factories

import cn.lordario.kilo.jetbrains.constants.pluginWebViewDomain
import cn.lordario.kilo.jetbrains.constants.rulesWebViewDomain
import cn.lordario.kilo.jetbrains.constants.workFlowWebViewDomain

import com.intellij.ide.BrowserUtil

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest

class CustomerRequestHandler: CefRequestHandlerAdapter() {
    // 浏览器上跳转的地址都会触发这里
    override fun onBeforeBrowse(
        browser: CefBrowser?,
        frame: CefFrame?,
        request: CefRequest?,
        userGesture: Boolean,
        isRedirect: Boolean
    ): Boolean {
        val requestUrl = request?.url
        // These are prefix checks. A null request or URL fails all three and reaches the final
        // return true, so navigation is cancelled and nothing is opened.
        if (requestUrl?.startsWith(pluginWebViewDomain) == true ||
            requestUrl?.startsWith(workFlowWebViewDomain) == true ||
            requestUrl?.startsWith(rulesWebViewDomain) == true
        ) {
            // False lets the embedded browser continue loading the page.
            return false
        }
        // 其他都走浏览器打开
        requestUrl?.let {
            BrowserUtil.open(it)
        }
        return true
    }
}
