package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.common.GetResponse
import cn.lordario.kilo.jetbrains.utils.sendToWebview

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser

/**
 * The pages' local storage, kept in the IDE so it survives a restart. All pages share it, as they
 * share one origin. Messages: {command: getItem|setItem|removeItem, requestId, payload: {key, value}};
 * each gets {type: "<command>Response", payload, requestId}, where getItem's payload is the stored
 * string or null.
 */
object StorageService {
    private const val KEY_PREFIX = "coderider-kilo.storage."

    fun handleWebviewMessage(raw: String, browser: JBCefBrowser, project: Project) {
        val msg = JsonParser.parseString(raw).asJsonObject
        val command = msg["command"].asString
        val requestId = msg["requestId"]?.takeUnless { it.isJsonNull }?.asString ?: ""
        // The key and value may also come beside the command instead of in a payload.
        val payload = msg["payload"]?.takeIf { it.isJsonObject }?.asJsonObject ?: msg
        val key = payload.text("key") ?: throw IllegalArgumentException("$command without a key")
        val properties = PropertiesComponent.getInstance()
        val value = when (command) {
            "setItem" -> {
                properties.setValue(KEY_PREFIX + key, payload.text("value"))
                null
            }
            "removeItem" -> {
                properties.setValue(KEY_PREFIX + key, null)
                null
            }
            else -> properties.getValue(KEY_PREFIX + key)
        }
        sendToWebview(GetResponse("${command}Response", value, requestId), browser)
    }

    /**
     * A string as it is, any other JSON value as its JSON text (local storage holds strings).
     */
    private fun JsonObject.text(name: String): String? {
        val element = this[name]?.takeUnless { it.isJsonNull } ?: return null
        return if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString else element.toString()
    }
}
