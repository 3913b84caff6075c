package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.dto.AskResult
import cn.lordario.kilo.jetbrains.composer.dto.AssistantMessageContent
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.ToolRegistry

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException

class Composer(private val params: ComposerParameters) : EventEmitter<TaskEvent>() {

    companion object
    private lateinit var project: Project
    private lateinit var logger: Logger
    // 消息管理
    private lateinit var composerMessages: MutableList<ClineMessage>

    // Tool Use
    private lateinit var assistantMessageContent: MutableList<AssistantMessageContent>
    private lateinit var userMessageContent: MutableList<ContentBlock> // 支持结构化内容
    private var userMessageContentReady: Boolean = false
    private var presentAssistantMessageLocked = false // 防止重入
    private var presentAssistantMessageHasPendingUpdates = false
    private var currentStreamingContentIndex: Int = 0
    private var didCompleteReadingStream: Boolean = false
    private var didRejectTool: Boolean = false
    @Volatile
    private var didAlreadyUseTool: Boolean = false

    private val gson = Gson()
    private val rootPath: String? = null

    @Volatile
    private var abort: Boolean = false


    private fun updateApiReqMsg(
        cancelReason: String? = null, streamingFailedMessage: String? = null, inputTokens: Int = 0,
        outputTokens: Int = 0, cacheWriteTokens: Int = 0, cacheReadTokens: Int = 0, totalCost: Int = 0
    ) {
        // Works on the most recent request message only. With none present the call does nothing.
        val lastApiReqIndex = composerMessages.indexOfLast { it.say == ClineSay.api_req_started }
        if (lastApiReqIndex == -1) return

        // Fields already in the message JSON are kept. The token and cost fields are overwritten
        // on every call, with 0 when not passed.
        val currentText = composerMessages[lastApiReqIndex].text ?: "{}"
        val currentJson = Gson().fromJson(currentText, Map::class.java).toMutableMap()

        // 更新 JSON 字段
        currentJson["tokensIn"] = inputTokens
        currentJson["tokensOut"] = outputTokens
        currentJson["cacheWrites"] = cacheWriteTokens
        currentJson["cacheReads"] = cacheReadTokens
        currentJson["cost"] = totalCost
        if (cancelReason != null) currentJson["cancelReason"] = cancelReason
        if (streamingFailedMessage != null) currentJson["streamingFailedMessage"] = streamingFailedMessage

        // 写回消息并更新 UI
        composerMessages[lastApiReqIndex].text = gson.toJson(currentJson)
        updateClineMessage(composerMessages[lastApiReqIndex])
    }

    private fun createApiReqFinishedMessage(
        inputTokens: Int = 0, outputTokens: Int = 0,
        cacheWriteTokens: Int = 0, cacheReadTokens: Int = 0, totalCost: Double = 0.0
    ) {
        val finishData = mapOf(
            "tokensIn" to inputTokens,
            "tokensOut" to outputTokens,
            "cacheWrites" to cacheWriteTokens,
            "cacheReads" to cacheReadTokens,
            "cost" to totalCost
        )
        // Sent as complete, not partial, so the UI treats the request totals as final.
        say(ClineSay.api_req_finished, gson.toJson(finishData), partial = false)
    }

    suspend fun presentAssistantMessage() {
        if (abort) {
            throw IllegalStateException("CodeRider-Kilo instance aborted")
        }
        // Reentrancy guard: a call that arrives while a block is being presented only records that
        // an update is pending, and the running call replays it before returning.
        if (presentAssistantMessageLocked) {
            presentAssistantMessageHasPendingUpdates = true
            return
        }
        presentAssistantMessageLocked = true
        presentAssistantMessageHasPendingUpdates = false

        // 处理结束条件
        if (currentStreamingContentIndex >= assistantMessageContent.size) {
            if (didCompleteReadingStream) userMessageContentReady = true
            presentAssistantMessageLocked = false
            return
        }
        if (currentStreamingContentIndex < 0) {
            logger.error("Invalid streaming content index: $currentStreamingContentIndex")
            presentAssistantMessageLocked = false
            return
        }

        var block = assistantMessageContent[currentStreamingContentIndex]
        when (block.type) {
            "text" -> handleTextBlock(block)
            "tool_use" -> handleToolUseBlock(block)
        }

        // The lock is released before recursing so the nested call for the next block or pending
        // update can take it again.
        presentAssistantMessageLocked = false

        // 流控制：递归或 UI 更新
        if (!block.partial || didRejectTool || didAlreadyUseTool) {
            // Reaching the last block ends the turn, so the collected user content can be sent.
            if (currentStreamingContentIndex == assistantMessageContent.lastIndex) {
                userMessageContentReady = true
            }
            currentStreamingContentIndex++
            if (currentStreamingContentIndex < assistantMessageContent.size) {
                presentAssistantMessage() // 递归处理下一块
                return
            }
        }
        if (presentAssistantMessageHasPendingUpdates) {
            presentAssistantMessage() // 处理待处理更新
        }
    }

    private fun handleTextBlock(block: AssistantMessageContent) {
        if (didRejectTool || didAlreadyUseTool) return
        var content = block.content ?: ""

        // 移除 <thinking> 标签
        content = content.replace(Regex("<thinking>\\s?"), "")
        content = content.replace(Regex("\\s?</thinking>"), "")

        // 过滤不完整工具标签
        val lastOpenBracketIndex = content.lastIndexOf("<")
        if (lastOpenBracketIndex != -1) {
            val possibleTag = content.substring(lastOpenBracketIndex)
            val hasCloseBracket = possibleTag.contains(">")
            if (!hasCloseBracket) {
                val tagContent = if (possibleTag.startsWith("</")) {
                    possibleTag.drop(2)
                } else {
                    possibleTag.drop(1)
                }
                val isToolTag = tagContent.matches(Regex("^[a-zA-Z_]*$"))
                if (isToolTag || possibleTag == "<" || possibleTag == "</") {
                    content = content.substring(0, lastOpenBracketIndex).trim()
                }
            }
        }

        // 移除代码块标记
        if (!block.partial) {
            val match = Regex("```[a-zA-Z0-9_-]+$").find(content.trimEnd())
            if (match != null) {
                content = content.trimEnd().removeSuffix(match.value)
            }
        }

        // 输出文本
        say(ClineSay.text, content, null, block.partial)
    }

    private suspend fun handleToolUseBlock(block: AssistantMessageContent) {
        // 跳过被拒绝后的工具调用
        if (didRejectTool) {
            // A partial block is reported as skipped and a complete one as interrupted, so both
            // cases tell the model which tool was not run.
            userMessageContent.add(
                ContentBlock(
                    content = if (block.partial) {
                        "Skipping tool [${block.name}] due to previous rejection."
                    } else {
                        "Tool [${block.name}] was interrupted due to previous rejection."
                    }
                )
            )
            return
        }

        // 只允许一次工具使用
        if (didAlreadyUseTool) {
            userMessageContent.add(
                ContentBlock(
                    type = "text",
                    content = "Tool [${block.name}] was not executed because a tool was already used."
                )
            )
            return
        }

        try {
            val toolName = block.name ?: run {
                userMessageContent.add(
                    ContentBlock(
                        type = "text",
                        content = "Tool use block missing name"
                    )
                )
                return
            }

            // 从 ToolRegistry 获取执行器
            val toolRegistry: ToolRegistry = ToolRegistry.getInstance(project)
            val executor: ToolExecutor? = toolRegistry.getExecutorByIdentifier(toolName)
            if (executor == null) {
                userMessageContent.add(
                    ContentBlock(
                        type = "text",
                        content = "Unknown tool: $toolName"
                    )
                )
                return
            }

            // 创建 ToolContext 并执行
            val toolContext = ToolContext(
                project = project,
                block = block,
                composer = this,
                rootPath = rootPath ?: "",
                isDocker = true
            )
            executor.execute(toolContext)
        } catch (e: CancellationException) {
            // 取消时直接结束，不上报错误
        } catch (e: Exception) {
            say(ClineSay.error, "Error executing tool ${block.name}: ${e.message}")
            // A failing tool still produces a tool result, which also marks a tool as used.
            pushToolResult(
                ResponseUtil.toolError(e.message ?: "Unknown error"),
                block
            )
        }
    }

    suspend fun askApproval(
        block: AssistantMessageContent,
        type: ClineAsk,
        message: String? = null
    ): Boolean {
        val (response, text, images) = ask(type, message, false) as AskResult

        // Any response other than the approve button counts as a rejection, including one that
        // only carries text or images.
        if (response != "yesButtonClicked") {
            // User pressed reject button
            pushToolResult(ResponseUtil.toolDenied(), block)

            if (!text.isNullOrEmpty() || !images.isNullOrEmpty()) {
                say(ClineSay.user_feedback, text ?: "", images)
            }
            // Set after the denial result is pushed so every later tool block in this message is
            // skipped.
            didRejectTool = true
            return false
        }

        // User pressed approve button
        if (!text.isNullOrEmpty() || !images.isNullOrEmpty()) {
            say(ClineSay.user_feedback, text ?: "", images)
        }

        return true
    }

    /**
     * 将工具执行结果推送到 userMessageContent
     */
    fun pushToolResult(content: Any?, block: AssistantMessageContent) {
        // The result always starts with a header line. Content that is not a String, a List or
        // null adds nothing after the header.
        userMessageContent.add(
            ContentBlock(
                type = "text",
                content = toolDescription(block) + " Result:"
            )
        )

        when (content) {
            is String -> {
                userMessageContent.add(ContentBlock(type = "text", content = content))
            }
            is List<*> -> {
                @Suppress("UNCHECKED_CAST")
                userMessageContent.addAll(content as List<ContentBlock>)
            }
            null -> {
                userMessageContent.add(
                    ContentBlock(
                        type = "text",
                        content = "Tool did not return anything."
                    )
                )
            }
        }

        // Only one tool result is accepted per assistant message. Later tool blocks are answered
        // with a note instead of being run.
        didAlreadyUseTool = true
    }
}
