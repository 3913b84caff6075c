package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineConversationMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.dto.ContextCondense
import cn.lordario.kilo.jetbrains.composer.dto.ToolProgressStatus
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.RooCodeEventName
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.composer.event.ToolUsage
import cn.lordario.kilo.jetbrains.composer.service.CheckpointTracker
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

class Composer : EventEmitter<TaskEvent>() {
  private val project: Project
  private val taskId: String
  private val logger: Logger
  private var composerMessages: MutableList<ClineMessage> = mutableListOf()
  private var chatSettings: ChatSettings? = null

  // Completed when the child task hands control back to this task.
    @Volatile
  private var pendingWait: CompletableDeferred<Unit>? = null
  private var childTaskId: String? = null

  @Volatile
  private var lastMessageTs: Long = 0

  @Volatile
  private var toolUsage: MutableMap<String, ToolUsage> = mutableMapOf()

  private lateinit var checkpointTracker: CheckpointTracker

  private var conversationHistoryDeletedRange: Pair<Int, Int>? = null

  private fun updateClineMessage(message: ClineMessage) {
    try {
      val provider = project.getService(ComposerProvider::class.java)
      provider.postMessageToWebview(mapOf(
        "type" to "messageUpdated",
        "clineMessage" to message
      ), taskId)
      // The event is emitted only if the post succeeds, and any error is swallowed.
      emit(RooCodeEventName.Message)
    } catch (error: Throwable) {
    }
  }

  fun updateChatSettings(chatSettings: ChatSettings) {
    this.chatSettings = chatSettings
  }

  // --- External interactive control ---

  fun relinquishButton() {
    // Surface a "control relinquished" hint to the webview.
    val provider = project.getService(ComposerProvider::class.java)
    provider.postMessageToWebview(mapOf("type" to "relinquishControl"), taskId = taskId)
  }

  // --- Checkpoint / diff helpers ---

  fun doesLatestTaskCompletionHaveNewChanges(): Boolean {
    // indexOfLast gives -1 when there is no completion result, and getOrNull(-1) then returns null
    // instead of throwing.
    val messageIndex = composerMessages.indexOfLast { it.say == ClineSay.completion_result }
    val message = composerMessages.getOrNull(messageIndex)
    if (message == null) {
      logger.error("Completion message not found")
      return false
    }

    val hash = message.lastCheckpointHash
    if (hash.isNullOrBlank()) {
      logger.error("No checkpoint hash found")
      return false
    }

    // Only messages before the latest completion are searched, so the latest one can never match
    // itself; this is null when there is no earlier completion.
    val previousCompletion = composerMessages.subList(0, messageIndex)
      .asReversed()
      .firstOrNull { it.say == ClineSay.completion_result }

    return try {
      checkpointTracker.hasFileDiffs(previousCompletion?.lastCheckpointHash, hash)
    } catch (error: Throwable) {
      logger.error("Failed to get diff set:", error)
      false
    }
  }

  fun addNewChangesFlagToLastCompletionResultMessage() {
    val lastCompletionResultMessage = composerMessages.findLast { it.say == ClineSay.completion_result }
    if (lastCompletionResultMessage != null && doesLatestTaskCompletionHaveNewChanges()) {
      // Null text becomes an empty string, and existing text is left as it is.
      lastCompletionResultMessage.text = lastCompletionResultMessage.text ?: ""
    }

    // Messages are saved even when nothing changed.
    saveClineMessages()
  }

  // --- Notifications ---

  fun notify(message: String) {
    val notificationGroup = NotificationGroupManager.getInstance()
      .getNotificationGroup("Composer")
    notificationGroup.createNotification(message, NotificationType.INFORMATION)
      .notify(project)
  }

  // --- System prompt ---

  suspend fun refreshSystemPrompt() {
    val systemPrompt = generateSystemPrompt()
    updateSystemPrompt(systemPrompt)
  }

  // --- Tool usage tracking ---

  fun recordToolError(toolName: String, error: String? = null) {
    if (!toolUsage.containsKey(toolName)) {
      toolUsage[toolName] = ToolUsage(0, 0)
    }

    // The block above guarantees the entry exists here.
    val usage = toolUsage[toolName]!!
    toolUsage[toolName] = usage.copy(failures = usage.failures + 1)

    // The failure count is always incremented, but the event fires only when error text is given.
    if (error != null) {
      emit(RooCodeEventName.TaskToolFailed)
    }
  }

  // --- Subtask spawning (delegate to provider / child Composer) ---

    suspend fun startSubtask(message: String, initialTodos: List<TodoItem>?, mode: String): Composer? {
    val provider = project.getService(ComposerProvider::class.java)
    if (provider == null) {
      logger.error("Provider not available")
      return null
    }

    // If the child task cannot be created, the method returns null before any wait state is set.
    val newTask = provider.createTask(
      message,
      null,
      this,
      ComposerProvider.CreateTaskOptions(initialTodos = initialTodos)
    ) ?: return null

    // This task waits on this deferred until the child task completes.
    val childIdPromise = CompletableDeferred<Unit>()
    // The wait and child id are stored before the mode switch and delay, so a resume that arrives
    // during that window still finds and completes this deferred.
    pendingWait = childIdPromise
    childTaskId = newTask.taskId

    provider.handleModeSwitch(mode)

    delay(500)

    // TaskPaused is always emitted before TaskSpawned, and both come only after the mode switch
    // and the 500 ms pause.
    emit(RooCodeEventName.TaskPaused)
    emit(RooCodeEventName.TaskSpawned)

    return newTask
  }

  suspend fun resumeFromSubtask() {
    // Release the wait on the child task.
    pendingWait?.complete(Unit)
    pendingWait = null
  }

  suspend fun completeSubtask(lastMessage: String) {
    // The wait is released first, so it is freed even if recording the subtask result below
    // throws.
    resumeFromSubtask()
    childTaskId = null

    emit(RooCodeEventName.TaskUnpaused)

    try {
      say(ClineSay.subtask_result, lastMessage)

      addToApiConversationHistory(ClineConversationMessage(
        role = "user",
        content = listOf(
          ContentBlock(
            type = "text",
            text = "[new_task completed] Result: $lastMessage"
          )
        )
      ))

      // The deleted range is cleared only after the history append succeeds; on failure the error
      // is logged and rethrown, and the range is kept.
      this.conversationHistoryDeletedRange = null
    } catch (error: Throwable) {
      logger.error("Error failed to add reply from subtask into conversation of parent task, error: ${error.message}")
      throw error
    }
  }

  // --- Internal helpers ---

  private fun sendSayMessage(
    lastMessage: ClineMessage?,
    type: ClineSay,
    text: String?,
    images: List<String>?,
    partial: Boolean?,
    progressStatus: ToolProgressStatus?,
    contextCondense: ContextCondense?,
    apiProtocol: String?,
  ) {
    val timestamp = System.currentTimeMillis()
    lastMessageTs = timestamp
    // The history index is one past the previous message's index, for example 4 gives 5, and is -1
    // when there is no previous message or it has no index.
    addToClineMessages(ClineMessage(
      ts = timestamp,
      type = "say",
      say = type,
      text = text,
      images = images,
      partial = partial ?: false,
      apiProtocol = apiProtocol,
      conversationHistoryIndex = lastMessage?.conversationHistoryIndex?.let { it + 1 } ?: -1,
      progressStatus = progressStatus,
      contextCondense = contextCondense,
    ))
  }

    private fun sendAskMessage(
    lastMessage: ClineMessage?,
    ts: Long,
    type: ClineAsk,
    text: String?,
    partial: Boolean?,
    isProtected: Boolean?,
  ) {
    // Unlike say messages, ask messages use the caller's timestamp and leave lastMessageTs
    // unchanged.
    addToClineMessages(ClineMessage(
      ts = ts,
      type = "ask",
      ask = type,
      text = text,
      partial = partial ?: false,
      conversationHistoryIndex = lastMessage?.conversationHistoryIndex?.let { it + 1 } ?: -1,
      isProtected = isProtected,
    ))
  }

  private fun isFileAccessible(ignoreController: ClineIgnoreController, file: File): Boolean {
    return ignoreController.validateAccess(file.path)
  }

  companion object
}
