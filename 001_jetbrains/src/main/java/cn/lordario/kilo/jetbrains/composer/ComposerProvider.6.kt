package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.config.ProviderSettingsManager
import cn.lordario.kilo.jetbrains.composer.dto.ApiConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ComposerMessage
import cn.lordario.kilo.jetbrains.composer.service.MessageEnhancer
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import java.util.UUID

@Service(Service.Level.PROJECT)
class ComposerProvider(val project: Project) {
    val logger: Logger = Logger.getInstance(javaClass)

    private fun handleEnhancePrompt(
        composerMessage: ComposerMessage,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        val text = composerMessage.text
        if (text.isNullOrBlank()) {
            logger.warn("Enhance prompt called with empty text")
            // An empty enhancedPrompt message is posted here and on the error path, so every
            // request gets a reply even when nothing was enhanced.
            postMessageToWebview(mapOf("type" to "enhancedPrompt"))
            return
        }

        launchInIOScope {
            try {
                // Only the first 50 characters are logged, to keep long prompts out of the log.
                logger.info("Enhancing prompt (stream): ${text.take(50)}...")
                val currentComposer = taskId?.let { composerMap[it] }

                // Use streaming callbacks
                val callbacks = EnhancePromptCallbacks(this@ComposerProvider)

                MessageEnhancer.enhanceMessage(
                    message = text,
                    useStream = true,
                    composer = currentComposer,
                    callbacks = callbacks
                )
            } catch (e: Exception) {
                logger.error("Error in handleEnhancePrompt", e)
                postMessageToWebview(mapOf("type" to "enhancedPrompt"))

                // This block runs on an IO coroutine, so the notification is created and shown
                // through invokeLater on the application's UI thread.
                com.intellij.openapi.application.ApplicationManager.getApplication().invokeLater {
                    com.intellij.notification.NotificationGroupManager.getInstance()
                        .getNotificationGroup("CodeRider-Kilo")
                        .createNotification(
                            "Failed to enhance prompt",
                            e.message ?: "An unexpected error occurred",
                            com.intellij.notification.NotificationType.ERROR
                        )
                        .notify(project)
                }
            }
        }
    }

    private fun handleApiConfiguration(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        // No-op.
    }
    
    private fun handleUpdateTodoList(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        val payload = msgJsonObject["payload"]?.asJsonObject
        val todosMsgElement = payload?.get("todos") ?: msgJsonObject["todos"]
        if (todosMsgElement == null || !todosMsgElement.isJsonArray) {
            logger.warn("updateTodoList: missing or invalid todos array")
            return
        }
        val arr = todosMsgElement.asJsonArray
        val newTodos = mutableListOf<TodoItem>()
        for (el in arr) {
            when {
                el.isJsonObject -> {
                    val obj = el.asJsonObject
                    // A missing or blank id gets a fresh random UUID, so such items get a new id
                    // on every update.
                    val id = obj["id"]?.asString?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                    // "content" is preferred over "text". Items whose trimmed text is blank are
                    // dropped.
                    val content = (obj["content"]?.asString?.trim()
                        ?: obj["text"]?.asString?.trim()
                        ?: "")
                    if (content.isNotBlank()) {
                        val statusStr = obj["status"]?.asString
                        val doneBool = obj["done"]?.asBoolean
                        val inProgressBool = obj["in_progress"]?.asBoolean
                        val status = mapStatus(statusStr, doneBool, inProgressBool)
                        newTodos.add(TodoItem(id = id, text = content, status = status))
                    }
                }
                // Bare strings become PENDING items. Numbers, nested arrays and JSON nulls are
                // skipped without a warning.
                el.isJsonPrimitive && el.asJsonPrimitive.isString -> {
                    val content = el.asString.trim()
                    if (content.isNotEmpty()) {
                        newTodos.add(TodoItem(id = UUID.randomUUID().toString(), text = content, status = TodoItem.TodoStatus.PENDING))
                    }
                }
            }
        }
        // A failure here is only logged. The webview is then not refreshed and keeps its previous
        // list.
        try {
            this.composer.setTodoList(newTodos)
            this.composer.todoListUserChanged = true
            launchInIOScope {
                postStateToWebview(browser)
            }
        } catch (t: Throwable) {
            logger.error("Failed to update todo list", t)
        }
    }
    
    private fun handleSaveApiConfiguration(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        val gson = Gson()
        // A missing name or configuration returns without saving or replying.
        val name = msgJsonObject.get("text")?.asString ?: return
        val apiConfigurationJson = msgJsonObject.get("apiConfiguration") ?: return

        // Convert the webview JSON to ApiConfiguration
        val apiConfigJson = apiConfigurationJson.toString()
        val apiConfiguration = gson.fromJson(apiConfigJson, ApiConfiguration::class.java)
        val id = ProviderSettingsManager.getInstance().saveConfig(name, apiConfiguration!!)

        // refresh the stored config meta list
        val apiConfigMeta = ProviderSettingsManager.getInstance().listConfig
        // The cached meta list is rewritten after every save, so it includes the entry just
        // stored.
        ComposerConfiguration.getInstance().listApiConfigMetaJson = gson.toJson(apiConfigMeta)

        launchInIOScope {
            postStateToWebview(browser)
        }
        logger.info("Saved API configuration: $name (id: $id)")
    }
    
    private fun handleUpsertApiConfiguration(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ){
        // Upsert uses the same path as save, so both messages behave identically.
        handleSaveApiConfiguration(msgJsonObject,browser,requestId)
    }
    
    private fun handleLoadApiConfiguration(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        // The configuration name is carried in the "text" field.
        val name = msgJsonObject.get("text")?.asString ?: return
        val success = ProviderSettingsManager.getInstance().activateConfigByName(name)

        // State is pushed only when activation succeeds. On failure the webview gets no message.
        if (success) {
            launchInIOScope {
                postStateToWebview(browser)
            }
            logger.info("Loaded API configuration: $name")
        } else {
            logger.warn("Failed to load API configuration: $name")
        }
    }
    
    private fun handleLoadApiConfigurationById(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String?
    ) {
        // The id is also carried in the "text" field, not a dedicated one.
        val id = msgJsonObject.get("text")?.asString ?: return
        val success = ProviderSettingsManager.getInstance().activateConfigById(id)
        
        if (success) {
            launchInIOScope {
                postStateToWebview(browser)
            }
            logger.info("Loaded API configuration by ID: $id")
        } else {
            logger.warn("Failed to load API configuration by ID: $id")
        }
    }
}
