/*
 * Condenses a long chat history by asking a language model to summarize its older part. The
 * history is then rebuilt as the system message, the first conversation message, one summary
 * message and the last N_MESSAGES_TO_KEEP messages. summarizeConversation first checks that there
 * is enough history to condense and that no summary sits in the kept tail. It then streams the
 * model reply through a channelFlow, whose callbacks feed text blocks and token metrics back into
 * local variables. getMessagesSinceLastSummary limits what is summarized to messages from the
 * latest summary onward. Refusals come back as a SummarizeResponse holding a CustomException and
 * an empty list, while a model error is thrown out of the flow collection.
 */
package cn.lordario.kilo.jetbrains.composer.context

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.services.GenerationCallbacks
import cn.lordario.kilo.jetbrains.utils.ChatParameters
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.channelFlow

/**
 * Number of trailing messages copied unchanged into the condensed history. It also sets the
 * minimum length: without the system message, the list must hold more than N_MESSAGES_TO_KEEP + 1
 * entries.
 */
const val N_MESSAGES_TO_KEEP = 3
const val MIN_CONDENSE_THRESHOLD = 5
const val MAX_CONDENSE_THRESHOLD = 100
const val FORCED_CONTEXT_REDUCTION_PERCENT = 45
const val SUMMARY_PROMPT = """
Your task is to create a detailed summary of the conversation so far, paying close attention to the user's explicit requests and your previous actions.
This summary should be thorough in capturing technical details, code patterns, and architectural decisions that would be essential for continuing with the conversation and supporting any continuing tasks.

Your summary should be structured as follows:
Context: The context to continue the conversation with. If applicable based on the current task, this should include:
  1. Previous Conversation: High level details about what was discussed throughout the entire conversation with the user. This should be written to allow someone to be able to follow the general overarching conversation flow.
  2. Current Work: Describe in detail what was being worked on prior to this request to summarize the conversation. Pay special attention to the more recent messages in the conversation.
  3. Key Technical Concepts: List all important technical concepts, technologies, coding conventions, and frameworks discussed, which might be relevant for continuing with this work.
  4. Relevant Files and Code: If applicable, enumerate specific files and code sections examined, modified, or created for the task continuation. Pay attention to the most recent messages and changes.
  5. Problem Solving: Document problems solved thus far and any ongoing troubleshooting efforts.
  6. Pending Tasks and Next Steps: Outline all pending tasks that you have explicitly been asked to work on, as well as list the next steps you will take for all outstanding work, if applicable. Include code snippets where they add clarity. For any next steps, include direct quotes from the most recent conversation showing exactly what task you were working on and where you left off. This should be verbatim to ensure there's no information loss in context between tasks.

Example summary structure:
1. Previous Conversation:
  [Detailed description]
2. Current Work:
  [Detailed description]
3. Key Technical Concepts:
  - [Concept 1]
  - [Concept 2]
  - [...]
4. Relevant Files and Code:
  - [File Name 1]
    - [Summary of why this file is important]
    - [Summary of the changes made to this file, if any]
    - [Important Code Snippet]
  - [File Name 2]
    - [Important Code Snippet]
  - [...]
5. Problem Solving:
  [Detailed description]
6. Pending Tasks and Next Steps:
  - [Task 1 details & next steps]
  - [Task 2 details & next steps]
  - [...]

Output only the summary of the conversation so far, without any additional commentary or explanation.
"""

suspend fun summarizeConversation(
    summarizeConversationContext: SummarizeConversationContext
): SummarizeResponse {
    // Components are taken by position, so this order must match the order of
    // SummarizeConversationContext's constructor properties.
    val (
        messages,
        modelId,
        systemPrompt,
        taskId,
        prevContextTokens,
        isAutomaticTrigger,
        customCondensingPrompt,
        condensingModelId
    ) = summarizeConversationContext

    // Always preserve the first message
    val msgs = messages.toMutableList()
    // Index 0 is taken as the system message and removed, so firstMessage is the first
    // conversation message. A list with fewer than two messages throws here, before the size
    // check.
    val systemMessage = msgs.removeAt(0)
    val firstMessage = msgs.first()

    // Calculate how many messages to keep from the end
    // If we have N or fewer messages total, we have the first message + (N-1) messages to keep
    if (msgs.size <= N_MESSAGES_TO_KEEP + 1) {
        // Example: 5 messages in total leave 4 after removing the system message, and 4 is not
        // more than 4, so condensing is refused with no messages and zero tokens.
        val error =
            getMessage("condense.not.enough.messages.error").format(prevContextTokens, messages.size, N_MESSAGES_TO_KEEP + 2)
        return SummarizeResponse(mutableListOf(), "", 0, CustomException(error))
    }

    // Always keep the last N messages
    val keepMessages = msgs.takeLast(N_MESSAGES_TO_KEEP)

    // Get messages to summarize, including the first message and excluding the last N messages
    val messagesToSummarize = getMessagesSinceLastSummary(
        msgs.dropLast(
            N_MESSAGES_TO_KEEP
        )
    )

    // msgs still starts with firstMessage, so the list passed above begins with it. With 8
    // messages after the system one, indices 5 to 7 are kept and indices 0 to 4 are searched for
    // the latest summary.
    if (messagesToSummarize.size <= 1) {
        val error = getMessage("condensed.recently.error")
        return SummarizeResponse(mutableListOf(), "", 0, CustomException(error))
    }

    // Check if there's a recent summary in the messages we're keeping
    val recentSummaryExists =
        keepMessages.any(Message::isSummary)

    // A summary among the kept messages gets the same condensed-recently error, and the history is
    // left unchanged.
    if (recentSummaryExists) {
        val error = getMessage("condensed.recently.error")
        return SummarizeResponse(mutableListOf(), "", 0, CustomException(error))
    }

    // These are written by the callbacks and the collector below. The two counters hold the input
    // and output token counts from the latest metric call, with null read as 0.
    var summary = ""
    var prevSummarizeContextTokens = 0
    var newSummarizeContextTokens = 0

    val finalRequestMessage = Message(
        role = Role.user,
        content = "Summarize the conversation so far, as described in the prompt instructions.",
        isSummary = false,
        ts = System.currentTimeMillis()
    )

    // Build request messages from the actual conversation to summarize.
    val requestMessages = messagesToSummarize.toMutableList()
    // The history to summarize ends with an explicit user instruction, and the condensing prompt
    // is then inserted ahead of everything as a system message.
    requestMessages.add(finalRequestMessage)

    // Use custom prompt if provided and non-empty, otherwise use the default SUMMARY_PROMPT
    val promptToUse = customCondensingPrompt?.trim().takeIf { !it.isNullOrBlank() } ?: SUMMARY_PROMPT
    // Prepend the condensing prompt as a system message
    requestMessages.add(0, Message(role = Role.system, content = promptToUse))

    // A separate condensing model is used when one is set; otherwise the conversation's own model
    // writes the summary.
    val modelKey = condensingModelId ?: modelId

    val parameters = ChatParameters(
        messages = requestMessages,
        modelId = modelKey,
        disableTool = true,
        taskId = taskId
    )

    // channelFlow turns the callback-based chat call into a flow. The callbacks send blocks into
    // the channel and close it, and that close ends the collection below.
    val flow = channelFlow {
        ChatHandler.getLLMClient(modelKey).chat(
            parameters,
            object : GenerationCallbacks {
                // trySend is used because these callbacks are not suspending functions, so they
                // cannot call send.
                override fun onChange(text: String, reasonText: String?) {
                    trySend(
                        ContentBlock(
                            type = "text",
                            text = text,
                            partial = true
                        )
                    )
                }

                // A blank final text sends nothing, so the summary stays as the last partial text.
                // Closing without a cause lets collect return normally.
                override fun onComplete(text: String?, reasonText: String?) {
                    text?.takeIf(String::isNotBlank)?.let {
                        trySend(
                            ContentBlock(
                                type = "text",
                                text = it,
                                partial = false
                            )
                        )
                    }
                    close()
                }

                // Closing with the error makes collect rethrow it, so summarizeConversation throws
                // instead of returning a SummarizeResponse.
                override fun onError(text: String?, error: Throwable) {
                    error.printStackTrace()
                    close(error)
                }

                // A sensitive-content signal closes the channel normally. Any text sent before it
                // is kept, and with none the empty-summary check below returns condense.failed.
                override fun onSensitive() {
                    close()
                }

                override fun metric(tokensIn: Long?, tokensOut: Long?) {
                    prevSummarizeContextTokens = tokensIn?.toInt() ?: 0
                    newSummarizeContextTokens = tokensOut?.toInt() ?: 0
                }
            }
        )

        // Keeps the producer suspended until a callback closes the channel. Without it, the flow
        // would close as soon as chat returned.
        awaitClose {

        }
    }

    // Each text block replaces summary instead of appending to it, so the result is the text of
    // whichever block arrived last, partial or final.
    flow.collect {
        if (it.type == "text") {
            it.text?.let { t ->
                summary = t
            }
        }
    }

    summary = summary.trim()

    // An empty summary would drop the condensed history, so it is reported as an error instead.
    if (summary.isEmpty()) {
        return SummarizeResponse(mutableListOf(), "", 0, CustomException(getMessage("condense.failed")))
    }

    // Create the summary message
    val summaryMessage = Message(
        role = Role.assistant,
        content = summary,
        isSummary = true,
        ts = keepMessages.first().ts
    )

    // Reconstruct messages: [system message, first message, summary, last N messages]
    val newMessages = mutableListOf(systemMessage, firstMessage, summaryMessage)
    // The summary shares the timestamp of the first kept message. With 8 messages after the system
    // one, the result has 1 + 1 + 1 + 3 = 6 messages.
    newMessages.addAll(keepMessages)

    // The summary is sized by the model's reported output tokens, and every other message by
    // countTokens. The summary is excluded by identity so that it is not counted twice.
    val newContextTokens = newSummarizeContextTokens + newMessages.filterNot { it === summaryMessage }.countTokens()

    return SummarizeResponse(
        newMessages,
        summary,
        newContextTokens
    )
}


/**
 * Gets the conversation messages since the last summary.
 * Returns messages from last summary onwards, or all messages if no summary exists.
 */
fun getMessagesSinceLastSummary(messages: List<Message>): List<Message> {
    // Searching the reversed list finds the latest summary. For 6 messages with summaries at
    // indices 1 and 3, the reversed index is 2, giving lastSummaryIndex 6 - 1 - 2 = 3.
    val lastSummaryIndexReverse = messages.reversed().indexOfFirst(Message::isSummary)

    if (lastSummaryIndexReverse == -1) {
        // No summary found, return all messages
        return messages
    }

    // Get messages since the last summary (inclusive)
    val lastSummaryIndex = messages.size - 1 - lastSummaryIndexReverse
    // drop keeps the summary itself, so the earlier summary goes to the model as context for the
    // new one.
    val messagesSinceSummary = messages.drop(lastSummaryIndex)

    // Always ensure the first message (user's initial task) is included
    if (messagesSinceSummary.isNotEmpty() && messagesSinceSummary.first().role != Role.user) {
        // Summaries built above have the assistant role, so the head is usually not a user
        // message. The original first message is reused when it is a user message. Otherwise a
        // user message is created, timestamped 1 ms before it so it sorts first.
        val originalFirstMessage =
            messages.first()
        if (originalFirstMessage.role == Role.user) {
            // Prepend the original first message
            return listOf(originalFirstMessage) + messagesSinceSummary
        } else {
            // Fabricate a user message with the task
            val taskMessage = Message(
                role = Role.user,
                content = "Please continue from the following summary:",
                ts = (messages.firstOrNull()?.let { it.ts - 1 } ?: System.currentTimeMillis())
            )
            return listOf(taskMessage) + messagesSinceSummary
        }
    }

    return messagesSinceSummary
}


/**
 * Size is the total character count of message contents, and an empty list gives 0.
 */
private fun List<Message>.countTokens(): Int {
    var tokens = 0
    forEach {
        tokens += it.content.length
    }

    return tokens
}
