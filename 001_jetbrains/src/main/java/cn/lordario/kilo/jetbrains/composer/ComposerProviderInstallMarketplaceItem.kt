/*
 * Handles a webview request to install a marketplace item. It takes mpItem and mpInstallOptions
 * from the message, deserializes both with gson and requires a non-blank item id. It then runs
 * MarketplaceManager.installMarketplaceItem on the IO dispatcher, refreshes the webview state and
 * replies with "marketplaceInstallResult". Every reply, success or failure, echoes requestId so
 * the webview can match it to its request. Coroutine cancellation is rethrown rather than
 * reported.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.marketplace.InstallMarketplaceItemOptions
import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceItem
import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.intellij.openapi.components.service
import com.intellij.ui.jcef.JBCefBrowser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handle marketplace install request from the webview.
 * Expected msgJsonObject:
 * {
 *   mpItem:  { ... },
 *   mpInstallOptions: { ... }
 * }
 */
internal suspend fun ComposerProvider.installMarketplaceItem(
    msgJsonObject: JsonObject,
    browser: JBCefBrowser,
    requestId: String
) {
    try {
        // takeIf makes an explicit JSON null count as missing; return inside run exits the whole
        // function, not just the block.
        val mpItemEl = msgJsonObject.get("mpItem")?.takeIf { !it.isJsonNull } ?: run {
            postErrorToWebview(browser, requestId, "marketplaceInstallResult", extractSlug(msgJsonObject), "Missing 'mpItem' payload")
            return
        }
        val mpInstallOptionsEl = msgJsonObject.get("mpInstallOptions")?.takeIf { !it.isJsonNull } ?: run {
            postErrorToWebview(browser, requestId, "marketplaceInstallResult", extractSlug(msgJsonObject), "Missing 'mpInstallOptions' payload")
            return
        }

        // Parse into JVM POJOs for internal logic
        val mpItem = gson.fromJson(mpItemEl, MarketplaceItem::class.java)
        // Normalize parameters: replace a non-object 'parameters' value with an empty JsonObject
        // before deserializing the options.
        val je = JsonParser.parseString(mpInstallOptionsEl.toString())
        // je was parsed from a string, so it is a separate tree and editing it leaves
        // msgJsonObject untouched.
        try {
            if (je.isJsonObject) {
                val jo = je.asJsonObject
                val params = jo.get("parameters")
                // get returns null for an absent key, so that case is kept, while a JSON null, "x"
                // or [1] is not an object and becomes {}.
                if (params != null && !params.isJsonObject) {
                    jo.add("parameters", JsonObject())
                }
            }
        } catch (_: Throwable) {
            // If anything goes wrong, we'll still try deserializing below.
        }

        // A malformed value here throws JsonSyntaxException, which is handled below with its own
        // message.
        val mpInstallOptions = gson.fromJson(
            je,
            InstallMarketplaceItemOptions::class.java
        )

        // Validate required fields
        val id = mpItem.id
        // This check runs after deserialization, and its error carries an empty slug because the
        // id itself is unusable.
        if (id.isNullOrBlank()) {
            postErrorToWebview(browser, requestId, "marketplaceInstallResult", "", "Invalid 'mpItem.id'")
            return
        }

        // The install runs off the calling thread; the returned config path is only used in the
        // log line.
        val configFilePath: String = withContext(Dispatchers.IO) {
            val mpm = project.service<MarketplaceManager>()
            mpm.installMarketplaceItem(mpItem, mpInstallOptions)
        }

        // Refresh webview state after installation
        postStateToWebview(browser)

        logger.info("Marketplace item installed. Config file: $configFilePath (id=${mpItem.id})")
        // On success the item id is sent as the slug.
        postMessageToWebview(
            mapOf(
                "type" to "marketplaceInstallResult",
                "success" to true,
                "slug" to mpItem.id,
                "requestId" to requestId
            )
        )
    } catch (ce: CancellationException) {
        // Rethrowing lets cancellation reach the coroutine machinery instead of being reported as
        // a failed install.
        throw ce
    } catch (e: JsonSyntaxException) {
        // A malformed payload is logged as a warning, while other failures are logged as errors.
        logger.warn("Invalid marketplace payload JSON", e)
        postErrorToWebview(
            browser,
            requestId,
            "marketplaceInstallResult",
            extractSlug(msgJsonObject),
            "Invalid JSON in marketplace payload: ${e.message ?: "JsonSyntaxException"}"
        )
    } catch (e: Exception) {
        logger.error("Error installing marketplace item", e)
        // extractSlug tags the error with whatever slug can be read from the raw message.
        postErrorToWebview(
            browser,
            requestId,
            "marketplaceInstallResult",
            extractSlug(msgJsonObject),
            e.message ?: "Unknown error"
        )
    }
}
