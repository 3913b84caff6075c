package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.config.AutoApprovalSettings
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ApiConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.BrowserSettings
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.util.searchFiles
import cn.lordario.kilo.jetbrains.services.handleError
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import java.util.concurrent.ConcurrentHashMap

// This file holds the closing part of ComposerProvider: it handles file search
// results, posts messages to the webview, switches the chat mode, and defines
// the CreateTaskOptions and RooCodeSettings option holders.
// Members used here but declared elsewhere in the class:
//   val taskId: String?
//   fun launchInIOScope(block: suspend CoroutineScope.() -> Unit)
//   suspend fun postStateToWebview(browser: JBCefBrowser)
@Service(Service.Level.PROJECT)
class ComposerProvider(val project: Project) {
    val logger = project.service<Logger>()

    public var composerMap: MutableMap<String, Composer> = ConcurrentHashMap()
    var browser: JBCefBrowser? = null

    private fun handleSearchFiles(msgJsonObject: JsonObject, browser: JBCefBrowser, requestId: String) {
        val query = msgJsonObject.get("query")?.asString ?: ""
        val maxResults = msgJsonObject.get("maxResults")?.asInt ?: 100

        launchInIOScope {
            try {
                val searchResults = searchFiles(project, query, maxResults)
                val formattedResults = searchResults.map { path ->
                    val normalizedPath = path.trimEnd('/') // 去除末尾的斜杠
                    // The folder or file type comes from the raw path, since trimming removes the
                    // trailing slash. For example, "src/util/" gives path "/src/util", type
                    // "folder" and label "util".
                    val pathWithLeadingSlash = if (normalizedPath.startsWith('/')) normalizedPath else "/$normalizedPath"
                    mapOf(
                        "path" to pathWithLeadingSlash,
                        "type" to if (path.endsWith('/')) "folder" else "file",
                        "label" to normalizedPath.substringAfterLast('/')
                    )
                }
                // Results are posted only while a task is active. With no taskId the search result
                // is silently dropped.
                taskId?.let {
                    postMessageToWebview(
                        mapOf(
                            "type" to "fileSearchResults",
                            "requestId" to requestId,
                            "results" to formattedResults,
                            "query" to query
                        ), it)
                }
            } catch (e: Exception) {
                logger.error("Error searching files: ${e.message}", e)
                // Errors go to the browser passed in, not to the stored browser field.
                handleError(browser, "searchFiles", requestId, message = e.message)
            }
        }
    }

    /**
     * Messages for any task other than the current one are dropped.
     */
    fun postMessageToWebview(msg: Any, taskId: String) {
        if (taskId == this.taskId) {
            postMessageToWebview(msg)
        }
    }

    fun postMessageToWebview(msg: Any) {
        var gson = Gson()
        // The message is embedded as a JSON literal in the script and posted with target origin
        // "*".
        var js = "window.postMessage(${gson.toJson(msg)}, \"*\");"
        try {
            // This does nothing when no browser is attached. An IllegalStateException from
            // executing the script is printed, not rethrown.
            browser?.cefBrowser?.executeJavaScript(js, "", 0)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    data class RooCodeSettings(
        val apiConfiguration: ApiConfiguration? = null,
        val customInstructions: String? = null,
        val autoApprovalSettings: AutoApprovalSettings? = null,
        val browserSettings: BrowserSettings? = null
    )

    data class CreateTaskOptions(
        val mode: String? = null,
        val autoApprove: Boolean = false,
        val includeFileDetails: Boolean = true,
        val enableCheckpoints: Boolean = false,
        var initialTodos: List<TodoItem>? = listOf()
    )

    suspend fun handleModeSwitch(newMode: String) {
        try {
            // Update the current task's mode if there is one
            taskId?.let { composerMap[it] }?.let { task ->
                val currentSettings = task.chatSettings ?: ChatSettings()
                // The mode must be stored on the task before refreshSystemPrompt so the prompt is
                // rebuilt for the new mode.
                val updatedSettings = currentSettings.copy(mode = newMode)
                task.updateChatSettings(updatedSettings)
                logger.info("Task ${task.taskId} switched to mode: $newMode")
                task.refreshSystemPrompt()
            }

            // Update the default mode in configuration
            ComposerConfiguration.getInstance().state.apply {
                mode = newMode
            }

            // Notify webview of state change
            browser?.let { postStateToWebview(it) }
            logger.info("Successfully switched to mode: $newMode")
        } catch (e: Throwable) {
            logger.error("Failed to switch mode to $newMode", e)
            // The error is logged here and then rethrown to the caller.
            throw e
        }
    }

    fun isInComposerProvider(): Boolean {
        val composerProvider = project.getService(ComposerProvider::class.java)
        return composerProvider.taskId == taskId
    }
}
