package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import com.google.gson.JsonObject
import com.intellij.ui.jcef.JBCefBrowser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Handle message editing, optionally reverting to the preceding checkpoint first
 */
internal suspend fun ComposerProvider.handleEditMessage(msgJsonObject: JsonObject, browser: JBCefBrowser) {
    // Any exception below is logged and swallowed, so the caller never sees a failure and the
    // webview gets no error reply.
    try {
        // Extract payload structure which contains the edit information
        // Try both 'values' and 'payload' since messageTs might be in either
        val values = msgJsonObject.getAsJsonObject("values")
            ?: msgJsonObject.getAsJsonObject("payload")
            ?: msgJsonObject

        // Extract message identifier from 'ts' or 'messageTs'
        val messageTs = when {
            // When both keys are present, "ts" wins over "messageTs". A non-numeric value throws
            // and ends up in the outer catch.
            values.has("ts") && !values.get("ts").isJsonNull -> values.get("ts")?.asLong
            values.has("messageTs") && !values.get("messageTs").isJsonNull -> values.get("messageTs")?.asLong
            else -> null
        }

        // Extract new text content
        val newText = values.get("text")?.takeIf { !it.isJsonNull }?.asString

        // Extract revert flag - handle both boolean true and string "true"
        val revertAttached = when {
            // Gson's asBoolean parses a string primitive, so "true" gives true and any other
            // string gives false. "revert" takes precedence over "restoreCheckpoint".
            values.has("revert") && !values.get("revert").isJsonNull -> values.get("revert").asBoolean
            values.has("restoreCheckpoint") && !values.get("restoreCheckpoint").isJsonNull -> values.get("restoreCheckpoint").asBoolean
            else -> false
        }

        val uiImages = values.get("images")?.let { if (it.isJsonArray) it.asJsonArray?.mapNotNull { itEl -> itEl.asString }.orEmpty() else emptyList() } ?: emptyList()

        // Blank text is rejected, so an edit can never clear a message.
        if (messageTs == null || newText == null || newText.isBlank()) {
            logger.warn("[Edit Message] Missing ts or text in request")
            return
        }

        // Make sure the message to edit exists
        if (composer.composerMessages.indexOfFirst { it.ts == messageTs } == -1) {
            logger.warn("[Edit Message] Message with timestamp $messageTs not found.")
            return
        }

    // Full reset to preceding checkpoint if revertAttached is true
        if (revertAttached) {
            // Find preceding checkpoint
            // 查找最近的前置 checkpoint（仅 checkpoint_saved 类型）
            val checkpointMessage = composer.composerMessages
                .filter { it.say == ClineSay.checkpoint_saved }
                .filter { it.ts <= messageTs }
                .maxByOrNull { it.ts }

            // A checkpoint with the same ts as the message counts; the latest one at or before it
            // is used.
            if (checkpointMessage != null) {
                // Actually cancel task & restore checkpoint before reposting the edited message.
                try {
                    // Cancel and restore are guarded separately, so the workspace restore is still
                    // attempted when cancelling fails.
                    cancelTask(browser)
                } catch (err: Exception) {
                    logger.error("[Edit Message] cancelTask failed", err)
                }
                try {
                    composer.restoreCheckpoint(checkpointMessage.ts, "workspace")
                } catch (err: Exception) {
                    logger.error("[Edit Message] checkpoint restore failed", err)
                    return
                }
                // Small settle delay
                try { delay(500) } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
            } else {
                logger.info("[Edit Message] No checkpoint found before timestamp $messageTs.")
            }
        }

        // 查找要编辑的消息
        val messageIndex = composer.composerMessages.indexOfFirst { it.ts == messageTs }
        // The index is looked up again rather than reused, because the list is read after cancel
        // and restore have run.
        if (messageIndex == -1) {
            logger.warn("[Edit Message] Message index lost after potential reset; ts=$messageTs")
            return
        }

        // 编辑消息内容
        composer.composerMessages[messageIndex].text = newText

        // Restore task-only checkpoint right before re-sending
        try {
            // This runs after the text is edited and uses the edited message's own ts.
            composer.restoreCheckpoint(messageTs, "task")
        } catch (err: Exception) {
            logger.error("[Edit Message] task restore failed", err)
        }
        // State is posted before re-sending so the webview shows the edited text first.
        postStateToWebview(browser)

        // Small delay before re-sending
        try { delay(100) } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
        // Emit messageResponse with new text (and optional images)
        composer.handleWebviewAskResponse("messageResponse", newText, if (uiImages.isNotEmpty()) uiImages else null)
    } catch (e: Exception) {
        logger.error("[Edit Message] Error handling editMessage", e)
    }
}
