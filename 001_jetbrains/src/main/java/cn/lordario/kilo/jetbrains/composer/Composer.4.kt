package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.context.SummarizeConversationContext
import cn.lordario.kilo.jetbrains.composer.context.summarizeConversation
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.dto.ClineApiReqInfo
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.dto.ContextCondense
import cn.lordario.kilo.jetbrains.composer.dto.Options
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.services.TrackService

import com.google.gson.Gson
import java.util.Collections

class Composer : EventEmitter<TaskEvent>() {

    companion object

    private lateinit var taskId: String
    private var composerMessages: MutableList<ClineMessage> = mutableListOf()
    private var chatSettings: ChatSettings? = null
    private var isInitialized = false
    private var tokensIn = 0L
    private var tokensOut = 0L
    private lateinit var gson: Gson
    private val rootPath: String?
    private var memory: List<Message> = emptyList()

    private suspend fun resumeTaskFromHistory() {
        val modifiedClineMessages = composerMessages.toMutableList()
        // Trailing resume_task and resume_completed_task asks are cut so that repeated resumes do
        // not pile up. If no other message exists, the list is kept as is.
        val lastRelevantMessageIndex = modifiedClineMessages.indexOfLast {
            it.ask != ClineAsk.resume_task && it.ask != ClineAsk.resume_completed_task
        }
        if (lastRelevantMessageIndex != -1) {
            while (modifiedClineMessages.size > lastRelevantMessageIndex + 1) {
                modifiedClineMessages.removeLast()
            }
        }
        val lastApiReqStartedIndex = modifiedClineMessages.indexOfLast {
            it.type == "say" && it.say == ClineSay.api_req_started
        }
        // An api_req_started entry with neither cost nor cancelReason belongs to a request that
        // never finished, so it is dropped.
        if (lastApiReqStartedIndex != -1) {
            val lastApiReqStarted = modifiedClineMessages[lastApiReqStartedIndex]
            val info = gson.fromJson(lastApiReqStarted.text, ClineApiReqInfo::class.java)
            if (info.cost == null && info.cancelReason == null) {
                modifiedClineMessages.removeAt(lastApiReqStartedIndex)
            }
        }
        overwriteClineMessages(modifiedClineMessages)

        // This reads composerMessages after the overwrite, so it sees the trimmed list.
        val lastMessage = composerMessages.asReversed().firstOrNull {
                it.ask != ClineAsk.resume_task && it.ask != ClineAsk.resume_completed_task
            }
        // A task that ended with completion_result is offered as a completed task to resume.
        val askType = if (lastMessage?.ask == ClineAsk.completion_result)
            ClineAsk.resume_completed_task else ClineAsk.resume_task
        isInitialized = true

        val (response, text, images) = ask(askType)

        val newUserContent = mutableListOf<ContentBlock>()
        var responseText: String? = null
        if (response == "messageResponse") {
            if (lastMessage?.ask == ClineAsk.completion_result) {
                TrackService.commandUsage(ModelsConfiguration.getInstance().currentLoomModel.key, CoderiderTrackClient.CommandType.loom_execution)
            }
            say(ClineSay.user_feedback, text, images)
            responseText = text
        }

        val existingApiConversationHistory = getSavedApiConversationHistory()

        // process loaded Api messages
        var modifiedApiConversationHistory: List<Message>
        var modifiedOldUserContent: MutableList<ContentBlock>

        val apiConvHistory = existingApiConversationHistory ?: emptyList()

        // Resuming needs at least one saved API message; an empty or missing history throws.
        val lastMsg = apiConvHistory.lastOrNull()
            ?: throw IllegalStateException("Unexpected: No existing API conversation history")

        if (lastMsg.role == Role.assistant) {
            val content = toContentBlockList(lastMsg.content)
            val hasToolUse = content.any { it.type == "tool_use" }
            if (hasToolUse) {
                modifiedApiConversationHistory = emptyList()
                modifiedOldUserContent = mutableListOf()
            } else {
                modifiedApiConversationHistory = apiConvHistory
                modifiedOldUserContent = mutableListOf()
            }
        } else if (lastMsg.role == Role.user) {
            // This is the message just before the trailing user message. For a one-message
            // history, getOrNull gives null and the else branch runs.
            val previousAssistantMessage = apiConvHistory.getOrNull(apiConvHistory.size - 2)

            val existingUserContent = toContentBlockList(lastMsg.content)
            if (previousAssistantMessage != null && previousAssistantMessage.role == Role.assistant) {
                val assistantContent = toContentBlockList(previousAssistantMessage.content)
                val toolUseBlocks = assistantContent.filter { it.type == "tool_use" }
                if (toolUseBlocks.isEmpty()) {
                    // The trailing user message is taken out of the history, and its content is
                    // carried into newUserContent instead, so it is sent once, merged with the
                    // resumption text.
                    modifiedApiConversationHistory = apiConvHistory.dropLast(1)
                    modifiedOldUserContent = existingUserContent.toMutableList()
                } else {
                    modifiedApiConversationHistory = emptyList()
                    modifiedOldUserContent = mutableListOf()
                }
            } else {
                modifiedApiConversationHistory = apiConvHistory.dropLast(1)
                modifiedOldUserContent = existingUserContent.toMutableList()
            }
        } else {
            throw IllegalStateException("Unexpected: Last message is not a user or assistant message")
        }

        // Old user content goes first and the resumption text block last.
        newUserContent.addAll(modifiedOldUserContent)

        val lastClineMessage = composerMessages.lastOrNull()

        var agoText: String
        // With no prior message, lastTs equals now and the text is "just now". Integer division
        // picks the largest unit. For example, a 5,400,000 ms gap is 90 minutes, which is 1 hour,
        // giving "1 hour ago".
        val lastTs = lastClineMessage?.ts ?: System.currentTimeMillis()
        val now = System.currentTimeMillis()
        val diff = now - lastTs
        val minutes = diff / (1000 * 60)
        val hours = minutes / 60
        val days = hours/24

        if (days > 0) {
            agoText = "$days day${if (days > 1) "s ago" else " ago"}"
        } else if (hours > 0) {
            agoText = "$hours hour${if (hours > 1) "s ago" else " ago"}"
        } else if (minutes > 0) {
            agoText = "$minutes minute${if (minutes > 1) "s ago" else " ago"}"
        } else {
            agoText = "just now"
        }

        // The file-revert note is added only when the last message is under 30 seconds old.
        val wasRecent = lastClineMessage?.ts != null && (now - lastClineMessage.ts) < 30_000

        val chatSettings = this.chatSettings
        val currentMode = chatSettings?.mode
        // A null rootPath shows as an empty directory in the prompt.
        val cwd = rootPath ?: ""
        val planMode = currentMode == "plan"
        val taskResumptionMessage = if (planMode) {
            "This task was interrupted ${agoText}. The conversation may have been incomplete. Be aware that the project state may have changed since then. The current working directory is now '${cwd}'.\n\nNote: If you previously attempted a tool use that the user did not provide a result for, you should assume the tool use was not successful. However you are in PLAN MODE, so rather than continuing the task, you must respond to the user's message."
        } else {
            "This task was interrupted ${agoText}. It may or may not be complete, so please reassess the task context. Be aware that the project state may have changed since then. The current working directory is now '${cwd}'. If the task has not been completed, retry the last step before interruption and proceed with completing the task.\n\nNote: If you previously attempted a tool use that the user did not provide a result for, you should assume the tool use was not successful and assess whether you should retry. If the last tool was a browser_action, the browser has been closed and you must launch a new browser if needed."
        }
        val resumptionNote = if(wasRecent) "\n\nIMPORTANT: If the last tool use was a replace_in_file or write_to_file that was interrupted, the file was reverted back to its original state before the interrupted edit, and you do NOT need to re-read the file as you already have its up-to-date contents." else ""
        var userResponseMessage = ""
        // Without new user text, plan mode gets a nudge to ask the user, and act mode gets no
        // extra text.
        if (!responseText.isNullOrEmpty()) {
            userResponseMessage = if (planMode)
                "New message to respond to with plan_mode_response tool (be sure to provide your response in the <response> parameter)" else "New instructions for task continuation"
            userResponseMessage = "\n\n${userResponseMessage}:\n<user_message>\n${responseText}\n</user_message>"
        } else {
            userResponseMessage = if (planMode)
                "(The user did not provide a new message. Consider asking them how they'd like you to proceed, or to switch to Act mode to continue with the task.)" else ""
        }

        newUserContent.add(
            ContentBlock(type = "text", text = "[TASK RESUMPTION] $taskResumptionMessage$resumptionNote$userResponseMessage")
        )

        // The history is replaced before the loop starts, so the loop sends the trimmed history
        // plus newUserContent.
        overwriteApiConversationHistory(modifiedApiConversationHistory.toMutableList())

        initiateTaskLoop(newUserContent, false)
    }
    private fun overwriteClineMessages(newMessages: List<ClineMessage>) {
        // The wrapper holds a fresh copy, so later changes to the caller's list do not reach
        // composerMessages.
        composerMessages =  Collections.synchronizedList(newMessages.toMutableList())
        saveClineMessages()
    }

    suspend fun condenseContext() {
        val currentConfig = ModelsConfiguration.getInstance().currentLoomModel

        val context = SummarizeConversationContext(
            memory, currentConfig.id, generateSystemPrompt(), taskId, tokensIn + tokensOut, true, null, currentConfig.id
        )
        val (messages, summary, newContextTokens, error) = summarizeConversation(context)

        // On failure the API history is left untouched, and only an error message is shown.
        if (error != null) {
            say(ClineSay.condense_context_error, error.message ?: getMessage("condense.failed"), null, false, options = Options(true))
        } else {
            overwriteApiConversationHistory(messages)
            val contextCondense = ContextCondense(
                0.0, (tokensIn + tokensOut).toInt(), (newContextTokens ?: 0), summary
            )
            say(
                ClineSay.condense_context, summary, null, false, null, contextCondense, options = Options(true)
            )
        }
    }
}
