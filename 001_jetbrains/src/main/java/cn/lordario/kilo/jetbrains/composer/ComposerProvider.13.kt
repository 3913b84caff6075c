package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import cn.lordario.kilo.jetbrains.composer.dto.ChatContent
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.dto.ExtensionMessage
import cn.lordario.kilo.jetbrains.composer.dto.ModelInfo
import cn.lordario.kilo.jetbrains.composer.dto.TaskInfo
import cn.lordario.kilo.jetbrains.composer.util.getFilePaths
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.components.Service
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import java.awt.datatransfer.StringSelection

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

@Service(Service.Level.PROJECT)
class ComposerProvider(
    private val project: Project,
    private val logger: Logger,
    private var browser: JBCefBrowser?,
    private val gson: Gson = ComposerConfiguration.instance.configGson,
) {
    private fun handleAddRemoteServer(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        launchInIOScope(handleAddRemoteServerBlock(msgJsonObject, this))
    }

    /**
     * 处理复制文本的命令
     */
    private fun handleCopy(
        msgJsonObject: JsonObject,
        browser: JBCefBrowser,
        requestId: String
    ) {
        val text = msgJsonObject.get("text").asString ?: ""
        val selection = StringSelection(text)
        CopyPasteManager.getInstance().setContents(selection)
    }

    /**
     * 获取指定id的任务
     */
    private suspend fun getTaskWithId(id: String?, browser: JBCefBrowser): TaskInfo? {
        if (id == null) return null

        val info = ComposerTaskStorage.instance.getTask(id)
        return if (info != null) {
            info
        } else {
            deleteTaskFromState(id,browser)
            null
        }
    }

    /**
     * 根据任务信息初始化Cline
     */
    private fun initClineWithHistoryItem(taskInfo: TaskInfo?, browser: JBCefBrowser) {
        val state = getState(project)
        taskInfo?.also {
            getComposer().initWithTaskInfo(it, browser, state)
        }
    }

    /**
     * 读取OpenRouter模型
     */
    fun readOpenRouterModels(): Map<String, ModelInfo> {
        // 从ModelsConfiguration中读取模型信息
        val models = ModelsConfiguration.instance.getCodeModels()
        return models.mapValues { (_, value) ->
            val llmParam = value.getParams(false)
            // A missing or non-numeric entry becomes 0, so "output" = "4096" gives maxTokens 4096,
            // but "4k" gives 0.
            val maxTokens= llmParam?.contextWindow?.get("output")?.toIntOrNull() ?: 0
            val contextWindow = llmParam?.contextWindow?.get("input")?.toIntOrNull() ?: 0
            ModelInfo(
                maxTokens = maxTokens,
                contextWindow = contextWindow
            )
        }
    }

    /**
     * 将状态发送到webview
     */
    suspend fun postStateToWebview(browser: JBCefBrowser) {
        val state = getComposer().getExtensionStateLocked()
        postMessageToWebview(mapOf("type" to "state", "state" to state))
        postFilesToWebview()
    }

    /**
     * 将文件信息发送到webview
     */
    fun postFilesToWebview() {
        // A project without a base path sends an empty file list.
        val workSpaceFiles = project.basePath?.let { getFilePaths(project, it) } ?: emptyList()
        postMessageToWebview(mapOf("type" to "workspaceUpdated", "filePaths" to workSpaceFiles))
    }


    /**
     * 从状态中删除任务
     */
    private suspend fun deleteTaskFromState(id: String, browser: JBCefBrowser) {
        // 从ComposerTaskStorage中删除任务
        ComposerTaskStorage.instance.removeTask(id)
        // 将状态发送到webview
        postStateToWebview(browser)
    }

    /**
     * 切换计划/执行模式
     */
    suspend fun togglePlanActModeWithChatSettings(
        chatSettings: ChatSettings, chatContent: ChatContent? = null, browser: JBCefBrowser
    ) {
        val config = ComposerConfiguration.instance
        val state = config.getState()
        val didSwitchToActMode = chatSettings.mode == "act"
        // Store mode
        state.setMode(chatSettings.mode)
        postStateToWebview(browser)
        getComposer().updateChatSettings(chatSettings)
        getComposer().refreshSystemPrompt()
        // Only a pending plan question answered by switching to "act" is kept; any other change,
        // including switching to plan, cancels the current task.
        if (getComposer().isAwaitingPlanResponse() && didSwitchToActMode) {
            getComposer().setDidRespondToPlanAskBySwitchingMode(true)
            // Answer the pending plan ask with the given message and images
            sendToWebview(
                ExtensionMessage(
                    type = ExtensionMessage.Type.invoke,
                    invoke = ExtensionMessage.Invoke.sendMessage,
                    text = chatContent?.message ?: "PLAN_MODE_TOGGLE_RESPONSE",
                    images = chatContent?.images,
                )
            )
        } else {
            // otherwise abort the current task
            cancelTask(browser)
        }
    }

    /**
     * 发送消息
     */
    private fun sendToWebview(msg: ExtensionMessage) {
        // The Gson output is embedded as a JavaScript object literal and posted to any origin.
        val javascriptCode = "window.postMessage(${gson.toJson(msg)}, \"*\");"
        try {
            val cefBrowser = browser?.cefBrowser
            // Nothing is sent while no browser is attached.
            cefBrowser?.executeJavaScript(javascriptCode, "", 0)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * 发送到webview，使用任务id作为参数
     */
    fun sendToWebview(msg: ExtensionMessage, taskId: String) {
        // Messages for any task other than the current one are dropped.
        if (taskId == getTaskId()) {
            sendToWebview(msg)
        }
    }

    /**
     * 取消任务
     */
    private suspend fun cancelTask(browser: JBCefBrowser) {
        val taskId = getComposer().getTaskId()
        // Read before aborting so the same task can be reloaded afterwards; an id missing from
        // storage is also removed from state and gives null.
        val task = getTaskWithId(taskId, browser)
        try {
            getComposer().abortTask()
        } catch (e: Exception) {
            logger.error("Failed to abort task", e)
        }
        try {
            withTimeout(3000) {
                // Polls every 100 ms while the stream is still running, has not finished aborting
                // and is past its first chunk; after 3000 ms the timeout is only logged and
                // cancellation carries on.
                while (getComposer().isStreaming() && !getComposer().getDidFinishAbortingStream() && !getComposer().isWaitingForFirstChunk()) {
                    // 每100毫秒检查一次
                    delay(100)
                }
            }
        } catch (e: TimeoutCancellationException) {
            logger.error("Failed to abort task")
        }
        // Set even when the wait timed out, so the old run is dropped before the task is reloaded.
        getComposer().setAbandoned(true)
        // Does nothing when the task was null, leaving no task loaded.
        initClineWithHistoryItem(task, browser)
    }


}
