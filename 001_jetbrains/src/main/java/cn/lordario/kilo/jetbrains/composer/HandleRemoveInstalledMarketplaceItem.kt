/*
 * Handles a webview request to remove an installed marketplace item. It checks the message for
 * `mpItem` and `mpInstallOptions`, deserializes both with the provider's Gson, removes the item on
 * the IO dispatcher, then pushes fresh state and a `marketplaceRemoveResult` success message.
 * Every failure path, from missing fields to parse or removal exceptions, answers with a
 * `marketplaceRemoveResult` error carrying the same `requestId`, so the webview can match the
 * reply to its request.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.marketplace.InstallMarketplaceItemOptions
import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceItem

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.intellij.ui.jcef.JBCefBrowser

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HandleRemoveInstalledMarketplaceItem(
    private val msgJsonObject: JsonObject,
    private val provider: ComposerProvider,
    private val browser: JBCefBrowser,
    private val requestId: String
) {
    suspend fun run() {
        try {
            // `takeIf` treats an explicit JSON null the same as an absent key, so `"mpItem": null`
            // takes the missing-parameter path below.
            val mpItemObj = msgJsonObject.get("mpItem")?.takeIf { !it.isJsonNull }
            val mpInstallOptionsObj = msgJsonObject.get("mpInstallOptions")?.takeIf { !it.isJsonNull }
            
            if (mpItemObj == null) {
                provider.postErrorToWebview(
                    browser,
                    requestId,
                    "marketplaceRemoveResult",
                    provider.extractSlug(msgJsonObject),
                    "Missing required parameters for marketplace item removal"
                )
                return
            }

            if (mpInstallOptionsObj == null) {
                provider.postErrorToWebview(
                    browser,
                    requestId,
                    "marketplaceRemoveResult",
                    provider.extractSlug(msgJsonObject),
                    "Missing 'mpInstallOptions' payload"
                )
                return
            }

            val item = provider.gson.fromJson(mpItemObj, MarketplaceItem::class.java)
            
            // Lenient parse: replace a non-object `parameters` with an empty object
            val rootEl: JsonElement = JsonParser.parseString(mpInstallOptionsObj.toString())
            // Reparsing the options string gives a separate tree, so the edit below leaves
            // `msgJsonObject` unchanged. For example, `"parameters": "x"` or `"parameters": null`
            // (a JsonNull, not Kotlin null) becomes `{}`, while an absent key stays absent.
            runCatching {
                if (rootEl.isJsonObject) {
                    val obj = rootEl.asJsonObject
                    val params = obj.get("parameters")
                    if (params != null && !params.isJsonObject) {
                        obj.add("parameters", JsonObject())
                    }
                }
            }.onFailure {
                // ignore leniency errors; proceed with Gson
            }
            val options = provider.gson.fromJson(rootEl, InstallMarketplaceItemOptions::class.java)

            // The id is checked only after both payloads parse, so malformed JSON is reported
            // before a blank id.
            val itemId = item.id
            if (itemId.isNullOrBlank()) {
                provider.postErrorToWebview(
                    browser,
                    requestId,
                    "marketplaceRemoveResult",
                    "",
                    "Invalid 'mpItem.id'"
                )
                return
            }

            // The removal suspends on Dispatchers.IO until it is done. Anything it throws reaches
            // the catch blocks below, so state and success are posted only after it completes.
            withContext(Dispatchers.IO) {
                this@HandleRemoveInstalledMarketplaceItem.provider.handleRemoveInstalledMarketplaceItemConfigFilePath(
                    item,
                    options
                )
            }

            provider.postStateToWebview(browser)
            provider.logger.info("Marketplace item removed. (id=${item.id})")
            provider.postMessageToWebview(
                mapOf(
                    "type" to "marketplaceRemoveResult",
                    "success" to true,
                    "slug" to item.id,
                    "requestId" to requestId
                )
            )
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported to the
            // webview as an error by the generic handler.
            throw e
        } catch (e: JsonSyntaxException) {
            // Gson raises this for malformed JSON in either payload, and it is logged as a warning
            // rather than an error.
            provider.logger.warn("Invalid marketplace payload JSON", e)
            provider.postErrorToWebview(
                browser,
                requestId,
                "marketplaceRemoveResult",
                provider.extractSlug(msgJsonObject),
                "Invalid JSON in marketplace payload: ${e.message ?: "JsonSyntaxException"}"
            )
        } catch (e: Exception) {
            provider.logger.error("Error installing marketplace item", e)
            provider.postErrorToWebview(
                browser,
                requestId,
                "marketplaceRemoveResult",
                provider.extractSlug(msgJsonObject),
                e.message ?: "Unknown error"
            )
        }
    }
}
