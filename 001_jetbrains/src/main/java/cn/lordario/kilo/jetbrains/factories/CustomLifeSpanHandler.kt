package cn.lordario.kilo.jetbrains.factories

import java.awt.Desktop
import java.net.URI

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLifeSpanHandlerAdapter

class CustomLifeSpanHandler : CefLifeSpanHandlerAdapter() {
    override fun onBeforePopup(
        browser: CefBrowser?,
        frame: CefFrame?,
        targetUrl: String?,
        targetFrameName: String?
    ): Boolean {
        if (targetUrl != null && targetUrl.startsWith("http://kilo-coderider")) {
            // Returning false lets CEF create the popup; returning true below cancels it.
            return false
        }
        targetUrl?.let { openUrlInSystemBrowser(it) }
        return true
    }

    private fun openUrlInSystemBrowser(url: String) {
        // If Desktop is unsupported or browse throws, the URL is not opened and only a stack trace
        // is printed.
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(URI(url))
            } catch (e: Exception) {
                // Log the error if opening browser fails
                e.printStackTrace()
            }
        }
    }
}
