package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.dto.AssistantMessageContent
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.dto.ExtensionMessage
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.service.CheckpointTracker
import cn.lordario.kilo.jetbrains.composer.service.IdeaService
import cn.lordario.kilo.jetbrains.utils.ioLaunchInScope

import com.google.gson.Gson
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.min

class Composer : EventEmitter<TaskEvent>  {
    private val project: Project
    private val logger: Logger
    private var composerMessages: List<ClineMessage> = mutableListOf()
    private var userMessageContent: MutableList<ContentBlock> = mutableListOf()
    private val gson: Gson = Gson()
    @Volatile
    private var abandoned: Boolean = false
    private var memory: List<Message> = mutableListOf()
    private val serviceScope: CoroutineScope
    internal lateinit var checkpointTracker : CheckpointTracker
    private var conversationHistoryDeletedRange: Pair<Int, Int>? = null

    /**
     * Adds the label block first, then the result text, as two separate text blocks.
     */
    fun pushSubTaskResult(content: String){
        userMessageContent.add(ContentBlock(type = "text", text = "run_sub_task Result:"))
        userMessageContent.add(ContentBlock(type = "text", text = content))
    }

    // Strips a trailing, possibly incomplete opening or closing tag while the text is still streaming
    fun removeClosingTag(tag: String, text: String?, partial: Boolean = false): String {
    if (!partial) {
        return text ?: ""
    }
    if (text.isNullOrEmpty()) {
        return ""
    }
    // Each tag character becomes optional, so for "path" a trailing "</path>", "<pa>" or "</>"
    // (with leading whitespace) is stripped. Example: "foo\n</pat>" gives "foo".
    val tagPattern = tag.map { "(?:$it)?" }.joinToString("")
    val regex = Regex("""\s*<\/?${tagPattern}>$""")
    return regex.replace(text, "")
}

    fun handleError(action: String, error: Throwable, block: AssistantMessageContent, printStack: Boolean = false) {
        if (printStack) error.printStackTrace()

        // Errors from a cancelled task are dropped, so no error message or tool result is added.
        if (abandoned) {
            logger.info("Ignoring error since task was abandoned (i.e. from task cancellation after resetting)")
            return
        }
        val msg = error.message ?: error.toString()
        val errorString = "Error $action: $msg"
        // The user sees the action and message on separate lines, while the tool result keeps them
        // on one line.
        say(ClineSay.error, "Error $action:\n$msg")
        pushToolResult(ResponseUtil.toolError(errorString), block)
    }

    fun sayAndCreateMissingParamError(
        toolName: String,
        paramName: String,
        relPath: String? = null
    ): String {
        say(
            ClineSay.error,
            "CodeRider tried to use $toolName" +
                    (if (relPath != null) " for '$relPath'" else "") +
                    " without value for required parameter '$paramName'. Retrying..."
        )
        return ResponseUtil.toolError(ResponseUtil.missingToolParameterError(paramName))
    }

    fun restoreCheckpoint(messageTs: Long, restoreType: String) {
        val messageIndex = composerMessages.indexOfFirst { it.ts == messageTs }
        val message = composerMessages.getOrNull(messageIndex)
        // indexOfFirst gives -1 for an unknown timestamp, which getOrNull turns into null.
        if (message == null) {
            logger.info("Message not found $composerMessages")
            return
        }
        var didWorkspaceRestoreFail = false;
        when (restoreType) {
            "workspace", "taskAndWorkspace" -> {
                // Without a checkpoint hash the workspace step is skipped and does not count as a
                // failure.
                message.lastCheckpointHash?.let { lastCheckpointHash ->
                    try {
                        ioLaunchInScope {
                            checkpointTracker.resetToCommit(lastCheckpointHash)
                        }
                    } catch (e: Exception) {
                        didWorkspaceRestoreFail = true;
                    }
                }
            }
        }

        if (!didWorkspaceRestoreFail) {
            when (restoreType) {
                "task", "taskAndWorkspace" -> {
                    conversationHistoryDeletedRange = message.conversationHistoryDeletedRange
                    // Keeps entries up to conversationHistoryIndex + 2, capped at the history
                    // size. Example: index 3 keeps the first 5 entries; a null index keeps 2.
                    val newConversationHistory = memory.subList(0, min(memory.size, (message.conversationHistoryIndex ?: 0) + 2))
                    serviceScope.launch {
                        overwriteApiConversationHistory(newConversationHistory)
                    }
                    sendStateToWebview()
                    val deletedClineMessages = composerMessages.subList(messageIndex + 1, composerMessages.size)
                    // The restored message itself stays; only the messages after it are dropped.
                    val newClineMessages = composerMessages.subList(0, messageIndex + 1)
                    serviceScope.launch {
                        overwriteClineMessages(newClineMessages)
                    }
                    serviceScope.launch {
                        val cost = mapOf(
                            "tokensIn" to 0,
                            "tokensOut" to 0,
                            "cacheWrites" to 0,
                            "cacheReads" to 0,
                            "cost" to 0
                        )
                        // Reports a deleted request with all token counts and the cost set to
                        // zero.
                        say(ClineSay.api_req_deleted, gson.toJson(cost), null, false)
                    }
                }
            }

            val ideaService = project.service<IdeaService>()
            when (restoreType) {
                "task" -> {
                    ideaService.showInformationMessage(getMessage("composer.task.message.restored"))
                }
                "workspace" -> {
                    ideaService.showInformationMessage(getMessage("composer.workspace.files.restored"))
                }
                "taskAndWorkspace" -> {
                    ideaService.showInformationMessage(getMessage("composer.task.and.workspace.restored"))
                }
            }

            // Runs for every restore type except "task", so the checked-out marker follows any
            // workspace restore.
            if (restoreType != "task") {
                val checkpointMessages = composerMessages.filter { it.say == ClineSay.checkpoint_saved }
                // Is -1 when messageTs is not a saved checkpoint, which clears the checked-out
                // flag on every checkpoint.
                val currentMessageIndex = checkpointMessages.indexOfFirst { it.ts == messageTs }
                checkpointMessages.forEachIndexed { index, m ->
                    m.checkpointCheckedOut = (index == currentMessageIndex)
                }
            }

            serviceScope.launch {
                saveClineMessages()
            }
        }
        // Sent even when the workspace restore failed, but not when the message was not found.
        serviceScope.launch {
            project.getService(ComposerProvider::class.java).postMessageToWebview(ExtensionMessage(ExtensionMessage.Type.relinquishControl),
                taskId)
        }
    }

}
