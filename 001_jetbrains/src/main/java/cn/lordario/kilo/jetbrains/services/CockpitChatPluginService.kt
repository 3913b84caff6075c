/*
 * Serializes messages to JSON, wraps each in a window.postMessage script and runs it in a chat
 * window's embedded browser. The two structured overloads build the JSON and pass it to the string
 * overload, which does the launching. All scripts go through one coroutine scope, and dispose
 * cancels it when the project service is released.
 */
package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.common.ExtensionMessage
import cn.lordario.kilo.jetbrains.common.Logger

import com.google.gson.Gson
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.DumbAware
import com.intellij.util.io.Ksuid

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@Service(Service.Level.PROJECT)
class CockpitChatPluginService : Disposable, DumbAware {
    val logger = Logger.getInstance("CockpitChatPluginService")
    val gson = Gson()
    var workspacePaths: Array<String>? = null

    /**
     * Parallelism of one means queued scripts never execute at the same time.
     */
    private val mainCoroutineScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    override fun dispose() {
        mainCoroutineScope.cancel()
    }

    /**
     * The messageId defaults to a fresh Ksuid per call, and the three map entries become the
     * top-level JSON keys.
     */
    fun sendToWebview(messageType:String, data:Any?, messageId:String = Ksuid.generate(), cockpitChatWindow: CockpitChatWindow) = sendToWebview(
        buildJavaScript(gson.toJson(mapOf("messageId" to messageId, "messageType" to messageType, "data" to data))), cockpitChatWindow)
    fun sendToWebview(extensionMessage: ExtensionMessage, cockpitChatWindow: CockpitChatWindow) = sendToWebview(buildJavaScript(gson.toJson(extensionMessage)), cockpitChatWindow)
    fun sendToWebview(msg: String, cockpitChatWindow: CockpitChatWindow) : Any {
        try {
            // Returns the Job at once, and the script runs later; a null webView or cefBrowser
            // turns the call into a no-op.
            return mainCoroutineScope.launch {
                cockpitChatWindow.webView?.cefBrowser?.executeJavaScript(msg,"", 0)
            }
        }catch (e: IllegalStateException){
            e.printStackTrace()
            logger.error("Webview not initialized yet $e")
            return Unit
        }
    }

    private fun buildJavaScript(jsonData: String): String {
        // For example, {"a":1} becomes window.postMessage({"a":1}, "*"); which posts to any
        // origin.
        return "window.postMessage($jsonData, \"*\");"
    }
}
