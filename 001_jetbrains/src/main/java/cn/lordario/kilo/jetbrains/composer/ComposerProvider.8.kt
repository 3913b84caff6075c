package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import cn.lordario.kilo.jetbrains.composer.dto.OpenFileOptions
import cn.lordario.kilo.jetbrains.composer.dto.TaskHistoryRequestPayload
import cn.lordario.kilo.jetbrains.composer.service.FileService
import cn.lordario.kilo.jetbrains.composer.util.TaskHistoryProcessor
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import kotlinx.coroutines.async

@Service(Service.Level.PROJECT)
class ComposerProvider(
    private val project: Project
) {
    val logger: Logger = getLogger<ComposerProvider>()

    /**
     * Handle batch deletion of multiple tasks
     */
    private fun handleDeleteMultipleTasksWithIds(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        val idsJson = msgJsonObject.get("ids")

        if (idsJson == null || !idsJson.isJsonArray) {
            logger.warn("deleteMultipleTasksWithIds: missing or invalid 'ids' array")
            return
        }

        // Non-primitive and blank entries are dropped silently. Duplicates are kept, so the same
        // id can reach batchDeleteItem more than once.
        val ids =
            idsJson.asJsonArray
                .mapNotNull { element ->
                    if (element.isJsonPrimitive) element.asString else null
                }.filter { it.isNotBlank() }

        // Nothing is launched, logged or posted when no usable id remains.
        if (ids.isEmpty()) {
            return
        }

        // Deletion runs in the IO scope, so this handler returns before any task is removed.
        launchInIOScope {
            try {
                logger.info("Batch deletion started: ${ids.size} tasks total")

                // Delete in batches of batchSize tasks, each batch in parallel
                val batchSize = 20
                var successCount = 0
                var failCount = 0

                // Ids go out in batches of 20, and each batch is awaited in full before the next
                // one starts, so at most 20 deletions run at once. For example, 45 ids give
                // batches 0–19, 20–39 and 40–44, with the last end clamped by minOf. The webview
                // gets a state push after every batch, even one where every deletion failed.
                for (i in ids.indices step batchSize) {
                    val batch = ids.subList(i, minOf(i + batchSize, ids.size))
                    val deferredResults =
                        batch.map { id ->
                            ioCoroutineScope.async {
                                batchDeleteItem(id, this@ComposerProvider, browser)
                            }
                        }

                    // await rethrows if a deletion throws instead of returning false. The catch
                    // below then logs it, the remaining batches are skipped, and no final count is
                    // logged.
                    val batchResults = deferredResults.map { it.await() }
                    successCount += batchResults.count { it }
                    failCount += batchResults.count { !it }

                    // Push updated state to the webview after each batch
                    postStateToWebview(browser)
                }

                logger.info(
                    "Batch deletion completed: $successCount/${ids.size} tasks successful, $failCount tasks failed"
                )
            } catch (error: Exception) {
                logger.error("deleteMultipleTasksWithIds failed", error)
            }
        }
    }

    /**
     * Handle historyRequest message from webview
     * Processes task history requests with pagination, sorting, and filtering
     */
    private fun handleTaskHistoryRequest(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser?,
        requestId: String?
    ) {
        try {
            // A payload that is not an object, or a field of the wrong JSON type, throws here or
            // below. The catch only logs it, so the webview gets no taskHistoryResponse.
            val payload = msgJsonObject["payload"]?.asJsonObject
            if (payload == null) {
                logger.warn("handleTaskHistoryRequest: missing payload")
                return
            }

            // Extract request parameters
            val request = TaskHistoryRequestPayload(
                requestId = payload["requestId"]?.asString ?: "",
                workspace = payload["workspace"]?.asString ?: "all",
                sort = payload["sort"]?.asString ?: "newest",
                favoritesOnly = payload["favoritesOnly"]?.asBoolean ?: false,
                pageIndex = payload["pageIndex"]?.asInt ?: 0,
                search = if (payload.has("search")) payload["search"]?.asString else null
            )

            // Get current workspace path
            val currentWorkspace = project.basePath ?: ""

            // Get all history items from storage
            val storage = ComposerTaskStorage.getInstance()
            // Every stored item is handed over, and filtering, sorting and paging are left to
            // TaskHistoryProcessor. A project with no base path passes an empty current workspace.
            val allItems = storage.historyItemList

            // Process request using utility class
            val response = TaskHistoryProcessor.processRequest(allItems, currentWorkspace, request)

            // Send response back to webview
            postMessageToWebview(
                mapOf(
                    "type" to "taskHistoryResponse",
                    "payload" to response
                )
            )
        } catch (error: Exception) {
            logger.error("Failed to handle task history request", error)
        }
    }

    /**
     * Handle toggleTaskFavorite message from webview
     */
    private fun handleToggleTaskFavorite(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        // The task id arrives in the "text" field.
        val taskId = msgJsonObject.get("text")?.asString

        if (taskId.isNullOrBlank()) {
            logger.warn("toggleTaskFavorite: missing taskId")
            return
        }

        launchInIOScope {
            toggleTaskFavorite(taskId, this@ComposerProvider, browser, requestId)
        }
    }

    /**
     * Handle exportTaskWithId message from webview
     */
    private fun handleExportTaskWithId(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        val taskId = msgJsonObject.get("text")?.asString

        if (taskId.isNullOrBlank()) {
            logger.warn("exportTaskWithId: missing taskId")
            return
        }

        launchInIOScope {
            exportTaskWithId(taskId, this@ComposerProvider, browser, requestId)
        }
    }

    /**
     * Handle resetState message from webview (no-op)
     */
    private fun handleResetState(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
    }

    /**
     * Handle requestOllamaModels message from webview (no-op)
     */
    private fun handleRequestOllamaModels(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
    }

    /**
     * Handle requestLmStudioModels message from webview (no-op)
     */
    private fun handleRequestLmStudioModels(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
    }

    /**
     * Handle openImage message from webview (no-op)
     */
    private fun handleOpenImage(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
    }

    /**
     * Handle openFile message from webview
     * Opens the given path through FileService, with optional OpenFileOptions from "values"
     */
    private suspend fun handleOpenFile(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        val fileService = project.service<FileService>()
        // Malformed "values" become null options rather than failing the request. A JSON null is
        // treated like an absent field.
        val options =
            runCatching {
                msgJsonObject
                    .get("values")
                    ?.takeIf { !it.isJsonNull }
                    ?.let { Gson().fromJson(it, OpenFileOptions::class.java) }
            }.getOrNull()

        // A missing path is passed on as an empty string.
        val text = msgJsonObject.get("text")?.asString ?: ""

        fileService.openFile(text, options)
    }

    /**
     * Handle openMention message from webview (no-op)
     */
    private fun handleOpenMention(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
    }
}
