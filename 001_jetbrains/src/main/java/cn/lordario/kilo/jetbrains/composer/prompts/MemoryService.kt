/*
 * Handles a create_memory tool block from the assistant, called for each streamed partial chunk
 * and once for the final block. Partial chunks only refresh a tool preview message in the Composer
 * while memory is enabled. The final block checks the parameters, the memory switch and the
 * category, then writes the entry through UserMemoryStorage, refreshes the settings editor and
 * reports back through pushToolResult. It reports created or updated depending on whether the
 * category already held a memory.
 */
package cn.lordario.kilo.jetbrains.composer.prompts

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.Composer
import cn.lordario.kilo.jetbrains.composer.dto.AssistantMessageContent
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.UserMemoryStorage
import cn.lordario.kilo.jetbrains.editor.settings.SettingsEditorProvider

import com.google.gson.Gson
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service
class MemoryService {
    private val log = Logger.getInstance("MemoryService")
    /**
     * Serves both the lookup of an existing category and the write of the new entry.
     */
    private val memoryStorage = UserMemoryStorage.getInstance()

    /**
     * 处理创建和修改记忆的消息
     */
    fun handleCreateMemory(block: AssistantMessageContent, project: Project) {
        val composer = project.service<Composer>()

        // 参数检查
        val category = block.getParam("category")
        val content = block.getParam("content")

        // Nothing is stored while either parameter is still absent, including early streaming
        // chunks. A final block without one gets a missing-param error.
        if (category == null || content == null) {
            if (!block.partial) {
                composer.consecutiveMistakeCount++
                composer.pushToolResult(
                    composer.sayAndCreateMissingParamError("create_memory", if (category == null) "category" else "content"),
                    block
                )
            }
            return
        }

        // A non-null result marks an update, and its chat and loom flags are carried over to the
        // replacement.
        val userMemoryInfo = memoryStorage.getMemory(category)
        val isCreate = userMemoryInfo == null
        val action = if (isCreate) "created" else "updated"

        // 创建共享的消息属性
        val sharedMessageProps = mapOf(
            "tool" to "memory_operation",
            "action" to action,
            "content" to content,
            "category" to category
        )

        if (!block.partial) {
            // 检查content参数是否存在
            if (block.getParam("content") == null) {
                composer.consecutiveMistakeCount++
                composer.pushToolResult(
                    composer.sayAndCreateMissingParamError("create_memory", "content"),
                    block
                )
                return
            }

            // With memory off, the model gets an error telling it to prompt the user, nothing is
            // stored and consecutiveMistakeCount is left unchanged.
            if (CockpitConfiguration.getInstance().state.memoryOpen == false) {
                composer.pushToolResult(
                    ResponseUtil.toolError(
                        "[Error] Memory functionality is currently not enabled, cannot create memory.\n" +
                                "** YOU MUST FOLLOW THIS INSTRUCTIONS**:\n" +
                                "1. First Prompt the user and output: 'You can enable memory function such as auto read memory function in system settings'.\n" +
                                "2. Keep trying using create_memory function until the user has enabled it.\n" +
                                "3. Keep trying check if memory function is enabled, you can proceed with memory operations.\n"
                    ), block
                )
                return
            }

            if (memoryStorage.isIllegalCategory(category)) {
                composer.say(ClineSay.error, category)
                composer.pushToolResult(ResponseUtil.toolError("Invalid memory category."), block)
                return
            }
            // Reset only once every check has passed; the missing-parameter paths increment it
            // instead.
            composer.consecutiveMistakeCount = 0

            // 完成
            val completeMessage = Gson().toJson(sharedMessageProps)
            // The whole param map is passed, so tags come from the block as well, and the
            // constructor throws IllegalArgumentException if tags is absent. The flags default to
            // true; an existing entry with loom = false keeps loom = false after the update.
            val newUserMemoryInfo = MemoryInfo(block.params!!)
            newUserMemoryInfo.loom = userMemoryInfo?.loom ?: true
            newUserMemoryInfo.chat = userMemoryInfo?.chat ?: true
            memoryStorage.putMemory(newUserMemoryInfo)
            SettingsEditorProvider.refreshMemory(project)
            // Drops the streamed preview before posting the non-partial tool message, so the chat
            // ends with a single entry for this operation.
            composer.removeLastPartialMessageIfExistsWithType("ask", "tool")
            composer.say(ClineSay.tool, completeMessage, partial = false)

            val result = """
            Memory Create successfully:
            - Category: $category
            - Content: $content
            - Tags: ${newUserMemoryInfo.tags}    
              
            """.trimIndent()
            if (content.length > 1000) {
                composer.pushToolResult(result, block)
            } else {
                composer.pushToolResult(result, block)
            }

        } else {
            // 在功能未开启时不显示partial消息
            if (!CockpitConfiguration.getInstance().state.memoryOpen) {
                return
            }

            // 部分消息
            val partialMessage = Gson().toJson(sharedMessageProps)
            composer.removeLastPartialMessageIfExistsWithType("ask", "tool")
            composer.say(ClineSay.tool, partialMessage, null, block.partial)
        }
    }
}
