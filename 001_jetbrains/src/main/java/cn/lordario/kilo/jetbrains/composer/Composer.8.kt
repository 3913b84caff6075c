package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.common.defaultModeSlug
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.AssistantMessageContent
import cn.lordario.kilo.jetbrains.composer.dto.ChatSettings
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineConversationMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import com.google.gson.Gson
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import okhttp3.internal.http2.StreamResetException

class Composer : EventEmitter<TaskEvent>() {

    companion object

    val project: Project
    val taskId: String
    val instanceId: String?

    private val logger: Logger
    private var composerMessages: List<ClineMessage>
    private var chatSettings: ChatSettings? = null

    private var assistantMessageContent: List<AssistantMessageContent> = mutableListOf()
    private var userMessageContent: MutableList<ContentBlock>
    private var userMessageContentReady = false

    private var didCompleteReadingStream = false

    @Volatile
    private var isStreaming = false
    private var assistantMessage: String = ""
    private var reasoningMessage: String = ""

    private var tokensIn: Long = 0
    private var tokensOut: Long = 0

    @Volatile
    private var pendingWait: CompletableDeferred<Unit>? = null
    val gson = Gson()

    @Volatile
    private var abort: Boolean = false
    @Volatile
    private var consecutiveMistakeCount: Int = 0
    @Volatile
    private var consecutiveMistakeLimit: Int = 0
    @Volatile
    private var consecutiveAutoApprovedRequestsCount: Int = 0
    private var memory: List<Message> = mutableListOf()
    private var manualRules: MutableSet<String> = mutableSetOf()

    // 添加失败消息字段 (Add failure message field)
    private val failureMessage = ClineConversationMessage(
        role = "assistant",
        content = listOf(ContentBlock(text = getMessage("composer.api.error")))
    )

    /**
     * Runs request/response rounds until one yields no further user content. Returns false when
     * the loop ends that way, and true when it stops on abort, cancellation or a request error. An
     * abort seen at the top of a round throws instead of returning.
     */
    private suspend fun recursivelyMakeClineRequests(
        userContentOrigin: MutableList<ContentBlock>,
        includeFileDetails: Boolean
    ): Boolean {
        class StackItem(val userContent: MutableList<ContentBlock>, val includeFileDetails: Boolean)

        // 使用堆栈模拟递归 (Use stack to simulate recursion)
        // Initialize stack with initial request, pop from the end like recursion's first call to become deepest
        val stack = mutableListOf<StackItem>(
            StackItem(userContentOrigin, includeFileDetails)
        )

        while (stack.isNotEmpty()) {
            /**
             * Each round pushes at most one follow-up, so the stack never holds more than one item
             * and popping from the end keeps rounds in order.
             */
            val next = stack.removeAt(stack.size - 1)
            val userContent = next.userContent;
            val includeFileDetails = next.includeFileDetails;

            /**
             * This check sits outside the try below, so the exception reaches the caller rather
             * than being turned into a true result.
             */
            if (abort) throw IllegalStateException("CodeRider-Kilo instance aborted")

            /**
             * A limit of 0 turns this check off. The count resets whether or not the user answers
             * with feedback.
             */
            if (this.consecutiveMistakeLimit > 0 && this.consecutiveMistakeCount >= this.consecutiveMistakeLimit) {
                val guidance = getMessage("mistake_limit_guidance")
                val (response, text, images) = ask(
                    ClineAsk.mistake_limit_reached, guidance, false
                )
                if (response == "messageResponse") {
                    userContent.add(ContentBlock(text = ResponseUtil.tooManyMistakes(text ?: "")))
                    userContent.addAll(ResponseUtil.imageBlocks(images ?: listOf()))
                    say(cn.lordario.kilo.jetbrains.composer.dto.ClineSay.user_feedback, text, images)
                }
                this@Composer.consecutiveMistakeCount = 0
            }
            /**
             * The count rises before the check, so with a max of 3 the prompt appears on the 4th
             * request, carrying {"count":3,"type":"requests"}.
             */
            this.consecutiveAutoApprovedRequestsCount++
            val max = ComposerConfiguration.getInstance().allowedMaxRequests
            if (max != null) {
                if (this@Composer.consecutiveAutoApprovedRequestsCount > max) {
                    val count = max
                    val type = "requests"
                    val value = """{"count":$count,"type":"$type"}"""

                    this.ask(
                        cn.lordario.kilo.jetbrains.composer.dto.ClineAsk.auto_approval_max_req_reached, value
                    )
                    this.consecutiveAutoApprovedRequestsCount = 0
                }
            }
            /**
             * A pending subtask blocks this round. Afterwards the task's own mode is restored,
             * falling back to "code" when no chat settings exist.
             */
            pendingWait?.let {
                logger.info("[subtasks] paused $taskId.$instanceId")

                waitForSubtask()
                logger.info("[subtasks] resumed $taskId.$instanceId")
                var currentMode = ComposerConfiguration.getInstance().state.mode ?: defaultModeSlug
                if (currentMode != chatSettings?.mode) {
                    val clineProvider = project.getService(ComposerProvider::class.java)

                    val mode = chatSettings?.mode ?: "code"
                    clineProvider.handleModeSwitch(mode)
                    // Gives the mode switch time to settle before the request goes out.
                    delay(500)
                    logger.info("[subtasks] task $taskId.$instanceId has switched back to '${chatSettings?.mode}' from '${currentMode}")
                }
            }
            // Save a checkpoint before the first API request
            val isFirstApiRequest = composerMessages.none { it.say === ClineSay.api_req_started }
            /**
             * Evaluated before the api_req_started message below is said, so the checkpoint is
             * taken only ahead of the task's first request.
             */
            if (isFirstApiRequest) {
                saveCheckpoint()
                saveClineMessages()
            }
            say(cn.lordario.kilo.jetbrains.composer.dto.ClineSay.api_req_started, gson.toJson(mapOf<String, String?>()))

            // Load context and build system prompt
            val (processedUserContent, finalEnvironmentDetails) =
                loadContext(project, userContent, includeFileDetails)

            /**
             * Rules gather in a set across rounds, so a rule named again is kept once.
             */
            for (block in processedUserContent) {
                if (!block.manualRuleList.isNullOrEmpty()) {
                    this@Composer.manualRules.addAll(block.manualRuleList)
                }
            }

            // 在 processedUserContent 末尾添加 environment details
            // (Add environment details at the end of processedUserContent)

            this@Composer.refreshSystemPrompt()

            /**
             * Environment details go last, after the rules are gathered and the system prompt is
             * refreshed.
             */
            processedUserContent.add(ContentBlock(text = finalEnvironmentDetails))

            this.addToApiConversationHistory(
                ClineConversationMessage(
                    role = "user", content = processedUserContent
                )
            )
            var lastApiReqIndex =
                this.composerMessages.indexOfLast { it.say == cn.lordario.kilo.jetbrains.composer.dto.ClineSay.api_req_started }
            /**
             * Resets the latest request message's text to "{}", the JSON of an empty map.
             */
            if (lastApiReqIndex != -1) this.composerMessages[lastApiReqIndex].text = gson.toJson(mapOf<String, String?>())

            this.saveClineMessages()
            this.sendStateToWebview()

            this.resetState()

            try {
                this.assistantMessage = "" // reset
                this.reasoningMessage = "" // reset
                this.isStreaming = true;
                try {
                    // 执行流式处理并处理分块 (Execute streaming processing and handle chunks)
                    attemptApiRequestAsChunks(memory).collect(StreamChunkCollector(this));
                } catch (ex: StreamResetException) {
                    // A reset whose message mentions CANCEL is dropped silently. Any other reset
                    // is reported, and the round then carries on with whatever text arrived.
                    if (ex.message?.contains("CANCEL") != true) {
                        handleRequestException(ex)
                    }

                }
                // On abort the partial reply is not written to history.
                if (abort) {
                    return true
                }
                didCompleteReadingStream = true
                // set any blocks to be complete to allow `presentAssistantMessage` to finish and set userMessageContentReady to true
                val partialBlocks =
                    assistantMessageContent.filter { block -> block.partial }

                // Completing partial blocks lets presentAssistantMessage finish and set
                // userMessageContentReady. The wait further down depends on that flag.
                partialBlocks.forEach { it.partial = false }
                if (partialBlocks.isNotEmpty()) presentAssistantMessage()
                updateApiReqMsg()

                createApiReqFinishedMessage(tokensIn.toInt(), tokensOut.toInt())

                saveClineMessages()
                sendStateToWebview()
                // An empty reply records a failure turn. Nothing is pushed, so the loop ends and
                // returns false.
                if (assistantMessage.isBlank()) {
                    this.say(
                        cn.lordario.kilo.jetbrains.composer.dto.ClineSay.error, getMessage("composer.api.error"), null, false,
                    )
                    this.addToApiConversationHistory(failureMessage)
                    continue
                }

                this.addToApiConversationHistory(
                    ClineConversationMessage(
                        role = "assistant",
                        content = listOf(ContentBlock(text = assistantMessage))
                    )
                )

                // waiting for updating presentAssistantMessage
                while (!userMessageContentReady) delay(100);

                val didToolUse = assistantMessageContent.any { block -> block.type == "tool_use" }

                // A reply without a tool call counts as a mistake toward the limit checked at the
                // top of the loop.
                if (!didToolUse) {
                    // normal request where tool use is required
                    userMessageContent.add(ContentBlock("text", ResponseUtil.noToolsUsed()))
                    this.consecutiveMistakeCount++
                }

                if (userMessageContent.isEmpty()) {
                    continue
                }

                // 递归处理下一个请求 (Process next request recursively)
                val nextUserContent: MutableList<ContentBlock> = userMessageContent.toMutableList()

                // The follow-up content was copied above, so this reset leaves the queued list
                // untouched while the next round collects new blocks.
                this.userMessageContent = mutableListOf();
                // Follow-up rounds never ask for file details again.
                stack.add(StackItem(nextUserContent, includeFileDetails = false))

                delay(0)
                // Continue to next iteration without recursive call
            } catch (ce: CancellationException) {
                this.isStreaming = false;
                return true
            } catch (ex: IllegalStateException) {
                this.isStreaming = false;
                return true
            } catch (ex: Exception) {
                this.handleRequestException(ex);
                this.isStreaming = false;
                return true;
            } finally {
                this.isStreaming = false;
            }
        }

        return false
    }
}
