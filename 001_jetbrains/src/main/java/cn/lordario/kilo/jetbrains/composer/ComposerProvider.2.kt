package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.event.RooCodeEventName
import cn.lordario.kilo.jetbrains.composer.mcp.McpHub
import cn.lordario.kilo.jetbrains.composer.mode.ComposerModeManager
import com.google.gson.Gson
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Project service that keeps the task stack, task ids and composer map, and that creates and
// tears down tasks.
@Service(Service.Level.PROJECT)
class ComposerProvider(val project: Project) {

    private val taskStack = mutableListOf<Composer>()
    private val taskHistoryVersion = AtomicInteger(0)

    /**
     * IO coroutine scope of this provider.
     */
    private val ioCoroutineScope = CoroutineScope(Dispatchers.IO)

    val logger = Logger.getInstance("ComposerProvider")

    fun getTaskStackSize(): Int = taskStack.size

    fun getCurrentTaskStack(): List<String> = taskStack.map { it.taskId }

    fun getCurrentTask(): Composer? {
        return taskStack.lastOrNull()
    }

    fun getTaskHistoryVersion(): Int {
        return taskHistoryVersion.get()
    }

    fun initializeTaskHistoryVersion() {
        // compareAndSet only moves the version from 0 to 1, so repeat calls are no-ops and never
        // reset a version that has already advanced.
        taskHistoryVersion.compareAndSet(0, 1)
    }

    /**
     * Adds a Composer to the stack and emits TaskFocused on it.
     *
     * @param task The Composer to add to the stack
     */
    fun addComposerToStack(task: Composer) {
        taskStack.add(task)
        try {
            task.emit(RooCodeEventName.TaskFocused)
        } catch (e: Throwable) {
            // 忽略 emit 抛出的异常
        }
    }

    /**
     * Removes and destroys the top Composer from the stack.
     */
    fun removeComposerFromStack() {
        if (taskStack.isEmpty()) {
            return
        }

        // The top entry is popped, whichever task it is; afterwards the current id follows the new
        // top, or becomes null when the stack is empty, so the next getComposer creates a fresh
        // task.
        val task = taskStack.removeAt(taskStack.lastIndex)

        try {
            task.emit(RooCodeEventName.TaskUnfocused)
        } catch (e: Throwable) {
            // 静默处理事件发送错误
        }

        // Only Exception is caught here, so any other Throwable leaves the task off the stack but
        // not marked abandoned or stopped.
        try {
            task.abortTask()
        } catch (e: Exception) {
            logger.warn("[ComposerProvider#removeComposerFromStack] abortTask failed: ${e.message}")
        }

        // 标记为已废弃
        task.abandoned = true

        // 停止任务
        task.stopTask()

        // 从 composerMap 中移除
        composerMap.remove(task.taskId)
        setTaskId(taskStack.lastOrNull()?.taskId)
    }

    /**
     * Completes a subtask and returns control to the parent task.
     *
     * @param subTask The subtask being completed
     * @param lastMessage The final message from the completed subtask
     */
    suspend fun finishSubTask(subTask: Composer, lastMessage: String) {
        // Remove the current task (subtask)
        removeComposerFromStack()
        // removeComposerFromStack pops the current top, so subTask is expected to be that top
        // entry.
        val parentTask = subTask.parentTask
        // Complete the subtask in the parent task
        try {
            // If completeSubtask throws, the mode is not restored and the parent is never
            // unpaused.
            parentTask?.completeSubtask(lastMessage)
        } catch (e: Throwable) {
            // 静默处理，不再恢复父任务
            return
        }

        // With no parent or no parent chat settings, the mode falls back to "code".
        try {
            // Switch back to parent task mode
            ComposerConfiguration.getInstance().state.mode = parentTask?.chatSettings?.mode ?: "code"

            // Unpause the parent task to continue processing
            parentTask?.emit(RooCodeEventName.TaskUnpaused)
        } catch (e: Throwable) {
            // 静默处理
        }
    }

    /**
     * Returns the IO coroutine scope for this project.
     * @return CoroutineScope for IO operations
     */
    fun getIoCoroutineScope(): CoroutineScope {
        return ioCoroutineScope
    }

    /**
     * 协程工具方法，用于在 IO 作用域中启动协程。
     * 建议子组件使用此方法，而不是直接调用 CoroutineScope 扩展函数
     * @param block The suspending block to execute as a coroutine
     */
    fun launchInIOScope(block: suspend CoroutineScope.() -> Unit) {
        ioCoroutineScope.launch(block = block)
    }

    /**
     * Composer map for getComposer and setComposer methods
     */
    var composerMap: MutableMap<String, Composer> = mutableMapOf()

    /**
     * 内部状态：当前任务ID
     */
    private val _taskId = AtomicReference<String?>()

    val mcpHub: McpHub = project.service<McpHub>()

    val modeManager: ComposerModeManager = project.service<ComposerModeManager>()

    fun getTaskId(): String? {
        return _taskId.get()
    }

    fun setTaskId(value: String?) {
        _taskId.set(value)
    }

    /**
     * Gets the current Composer, creating one if needed.
     * 这里是有状态的，如果当前没有任务，则会创建一个新的任务。
     *
     * @return The current Composer
     */
    fun getComposer(): Composer {
        val current = _taskId.get()
        return if (current != null) {
            // An id that is set but missing from the map gets a new Composer under that same id,
            // which is also pushed on the stack.
            composerMap.getOrPut(current) {
                // 映射中没有该任务时，创建一个新的任务。
                val newComposer = Composer(project = project, taskId = current)
                addComposerToStack(newComposer)
                newComposer
            }
        } else {
            // The generated id becomes current before the Composer exists, so the id and the map
            // entry match.
            val newComposerId = UUID.randomUUID().toString()
            _taskId.set(newComposerId)
            composerMap.getOrPut(newComposerId) {
                // 如果当前没有任务，则创建一个新的任务。
                val newComposer = Composer(project = project, taskId = newComposerId)
                addComposerToStack(newComposer)
                newComposer
            }
        }
    }

    /**
     * 设置 Composer。
     *
     * @param it The Composer to set
     */
    fun setComposer(it: Composer) {
        // An existing entry for the same id is kept; this touches neither the stack nor the
        // current id.
        composerMap.putIfAbsent(it.taskId, it)
    }

    /**
     * 创建一个新的Composer实例。
     * 此方法用于初始化一个新的任务，并将其添加到任务映射中。
     *
     * 初始化时会生成唯一的 uuid 当做 taskId
     * 并且不会增加任务的任务编号
     */
    fun newComposer(): Composer {
        // A fresh UUID is never in the map, so getOrPut always creates and pushes a new task.
        val newComposerId = UUID.randomUUID().toString();
        _taskId.set(newComposerId)
        return composerMap.getOrPut(newComposerId) {
            // 如果当前没有任务，则创建一个新的任务。
            val newComposer = Composer(project = project, taskId = newComposerId)
            addComposerToStack(newComposer)
            newComposer
        }
    }

    /**
     * Creates a new Composer instance with the specified parameters.
     * All parameters are optional and can be combined with any other parameters.
     *
     * @param text Initial user input
     * @param images Optional images for multimodal input
     * @param parentTask Optional parent Composer for subtask creation
     * @param options Task configuration options
     * @param settings Additional settings for the Composer
     * @return The newly created Composer
     */
    suspend fun createTask(
        text: String? = null,
        images: List<String>? = null,
        parentTask: Composer? = null,
        options: CreateTaskOptions = CreateTaskOptions(),
        settings: RooCodeSettings = RooCodeSettings()
    ): Composer {
        // 生成任务 ID
        val taskId = UUID.randomUUID().toString()

        // Step 1: 创建任务实例
        val task = Composer(project = project, taskId = taskId)

        // The label falls back to "Untitled Task" when no text is given, and then no initial
        // message is sent.
        task.taskLabel = text ?: "Untitled Task"

        // Step 2: 设置任务信息
        task.rootTask = taskStack.firstOrNull()
        task.parentTask = parentTask
        // Numbering counts the stack before the push, so the first task is 1 and has a null
        // rootTask; a third task is 3.
        task.taskNumber = taskStack.size + 1

        // Step 3: 注册任务
        composerMap[taskId] = task
        // The id is made current before the push, so getComposer returns this task.
        _taskId.set(taskId)

        // 添加任务到栈列表中
        addComposerToStack(task)

        // Step 4: 用初始消息启动任务
        if (text != null) {
            task.initTaskWithMsg(text)
        }
        // Step 5: 处理图片
        if (images != null) {
            // An empty image list is skipped, so no empty feedback is pushed.
            if (images.isNotEmpty()) {
                task.pushAdditionalToolFeedback(null, images)
            }
        }

        // Step 6: 设置聊天设置
        options.mode?.let { mode ->
            val currentSettings = task.chatSettings
            // copy keeps the other chat settings; with none present, only the mode is set.
            task.updateChatSettings(currentSettings?.copy(mode = mode) ?: ChatSettings(mode = mode))
        }

        // Step 7: 推送状态到 webview
        browser?.let {
            postStateToWebview(it)
        }

        return task;
    }

    /**
     * Handles the fillInput event
     * 
     * This method prompts the IDE to display an input prompt
     * and then fills the input field with the entered text.
     *
     * @param text The text to prefill in the input
     */
    fun handleFillInput(text: String) {
        // Without an attached browser the prompt is never shown.
        if (browser != null) {
            ioCoroutineScope.launch {
                logger.info("[ComposerProvider#handleFillInput] 准备调用 ide.showInputAsync, text=$text")
                val res = project.service<IDEProvider>().showInputAsync(options = ShowInputOptions(value = text))
                logger.info("[ComposerProvider#handleFillInput] ide.showInputAsync 返回: $res")
                // A null result means nothing was entered, so the webview is not refreshed.
                if (res !== null) {
                    browser?.let {
                        postStateToWebview(it)
                    }
                }
            }
        }
    }

    var browser: JBCefBrowser? = null
    var isActive: Boolean = true

    private val gson = Gson()
}
