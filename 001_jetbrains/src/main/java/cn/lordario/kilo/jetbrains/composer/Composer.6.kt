package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import cn.lordario.kilo.jetbrains.composer.dto.ExtensionMessage
import cn.lordario.kilo.jetbrains.composer.dto.ExtensionState
import cn.lordario.kilo.jetbrains.composer.dto.HistoryItem
import cn.lordario.kilo.jetbrains.composer.dto.TaskInfo
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.composer.util.getDirTreeBFS
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Composer: EventEmitter<TaskEvent>() {

    companion object

    // 核心组件
    lateinit var project: Project

    lateinit var taskId: String
    internal lateinit var logger: Logger

    /**
     * 当前任务的 ClineMessage 列表
     */
    internal var composerMessages: MutableList<ClineMessage> = mutableListOf()

    // 全局状态
    internal var tokensIn = 0L
    internal var tokensOut = 0L

    // memory 字段用于存储对话历史
    internal lateinit var memory: MutableList<Message>

    internal lateinit var serviceScope: CoroutineScope

    internal lateinit var stateUpdateFlow: MutableSharedFlow<Unit>

    /**
     * Volatile so that a job set on one thread is seen by checks on other threads.
     */
    @Volatile
    private var stateUpdateJob: Job? = null

    fun sendStateToWebview() {
        serviceScope.launch {

            val extensionState = getExtensionStateLocked()

            withContext(Dispatchers.Main) {
                val message = ExtensionMessage(
                    type = ExtensionMessage.Type.state,
                    state = extensionState
                )
                project.getService(ComposerProvider::class.java).sendToWebview(message, taskId)
            }
        }


    }

    /**
     * 确保状态更新收集协程已启动
     */
    private fun ensureStateDebounceCollector() {
        // 如果协程已经启动，直接返回
        if (stateUpdateJob?.isActive == true) return

        // Only one collector runs at a time. A finished or cancelled job is replaced on the next
        // call.
        stateUpdateJob = serviceScope.launch {
            stateUpdateFlow
                .sample(100) // 在过去100毫秒内最多保留一个状态信号
                .collect { internalSendStateToWebview() }
        }
    }

    /**
     * 内部方法：实际执行状态更新
     * 注意：此方法必须在协程上下文中调用
     */
    private suspend fun internalSendStateToWebview() {
        val extensionState = getExtensionStateLocked()

        // The state is built off the Main dispatcher, and only the webview send runs on Main.
        withContext(Dispatchers.Main) {
            val message = ExtensionMessage(
                type = ExtensionMessage.Type.state,
                state = extensionState
            )
            project.getService(ComposerProvider::class.java).sendToWebview(message, taskId)
        }
    }

    private fun saveClineMessages() {
        try {
            // 检查 composerMessages 是否为空
            if (composerMessages.isEmpty()) {
                logger.info("Warning: No messages to save")
                return
            }

            // 获取第一条任务消息
            val taskMessage = composerMessages.firstOrNull()
                ?: run {
                    logger.info("Warning: First message is null")
                    return
                }


            // 使用第一条消息的文本创建 HistoryItem
            val safeHistoryItem = HistoryItem(
                (taskId ?: "unknown"),
                System.currentTimeMillis(),
                taskMessage.text ?: "",
                tokensIn,
                tokensOut,
                size = ComposerTaskStorage.instance.getTaskFileSize(taskId ?: "unknown")
            )

            // 确保 taskId 不为 null
            val safeTaskId = taskId ?: UUID.randomUUID().toString()

            // 获取现有的 TaskInfo 或创建新的
            val existingTaskInfo = ComposerTaskStorage.instance.getTask(safeTaskId)
            val taskInfo = existingTaskInfo ?: TaskInfo(safeHistoryItem)

            // 更新 TaskInfo
            // TaskInfo 有 clineMessages 字段来存储消息
            // TaskInfo 有 apiConversationHistory 字段来存储对话历史
            if (existingTaskInfo != null) {
                // 如果已存在，更新现有的 TaskInfo
                existingTaskInfo.historyItem = safeHistoryItem
                existingTaskInfo.clineMessages = composerMessages
                existingTaskInfo.apiConversationHistory = memory
                existingTaskInfo.model = ModelsConfiguration.instance.getCurrentLoomModel().key
            } else {
                // 如果不存在，创建新的 TaskInfo 并设置字段
                taskInfo.clineMessages = composerMessages
                taskInfo.apiConversationHistory = memory
                taskInfo.model = ModelsConfiguration.instance.getCurrentLoomModel().key
            }

            // Both new and existing task infos are written back through putTask.
            ComposerTaskStorage.instance.putTask(taskInfo)

        } catch (e: Exception) {
            // Save failures are only logged, so callers never see them.
            e.printStackTrace()
            logger.info("Failed to save cline messages: $e")
        }
    }

    private fun getCurrentTimeString(): String {
        val now = ZonedDateTime.now()
        // "hh" with "a" gives a 12-hour clock followed by an AM/PM marker.
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss a z")
        val timezone = ZoneId.systemDefault()
        // The offset id of UTC is "Z", so it becomes "+00:00" and every result reads as
        // "UTC+hh:mm", for example "(Europe/Paris, UTC+01:00)".
        val timezoneOffset = now.offset.id.replace("Z", "+00:00") // 标准化偏移量格式

        return "${formatter.format(now)} ($timezone, UTC$timezoneOffset)"
    }


    private fun getProjectDirTree(rootPath: String): String {
        val ignoreController = project.service<ClineIgnoreController>()

        // Any failure while listing becomes a readable string, so callers always get text rather
        // than an exception.
        return try {
            // The filter is true for every directory and for any file the ignore controller denies
            // access to. Files it allows give false.
            val rawTree: String = getDirTreeBFS(
                File(rootPath),
                15000,
                { file ->
                    !file.isFile || !ignoreController.validateAccess(file.absolutePath)
                }
            )

            return rawTree.huffman()

        } catch (e: Exception) {
            "(Error listing directory: ${e.message})"
        }
    }

}
