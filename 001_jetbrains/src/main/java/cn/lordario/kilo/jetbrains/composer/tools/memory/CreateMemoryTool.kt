/*
 * Handles one create_memory tool call and supplies the prompt text that describes the tool. A call
 * first rejects categories that storage marks as illegal, then builds one JSON message whose
 * action is "created" or "updated". While the block is still streaming, only a provisional tool
 * message is shown. On the complete call, the content is checked, the memory is saved with its
 * earlier loom/chat flags, the settings view is refreshed, and the final message and result text
 * are pushed.
 */
package cn.lordario.kilo.jetbrains.composer.tools.memory

import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.prompts.MemoryInfo
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName
import cn.lordario.kilo.jetbrains.config.UserMemoryStorage
import cn.lordario.kilo.jetbrains.editor.settings.SettingsEditorProvider
import com.google.gson.Gson

class CreateMemoryTool: BaseToolExecutor(ToolName.CREATE_MEMORY) {

    /**
     * One Gson instance serializes the same message map for both the partial and the complete
     * messages.
     */
    private val gson = Gson()
    private val memoryStorage = UserMemoryStorage.getInstance()

    /**
     * Tags are never read directly below; they reach storage through the block params that
     * MemoryInfo is built from.
     */
    override fun getRequiredParameters(): List<String> {
        return listOf("category", "content", "tags")
    }

    override suspend fun doExecute(context: ToolContext) {

        // Extract parameters
        val category = context.getParam("category") ?: return
        // A missing category or content ends the call silently, with no message and no tool result
        // pushed.
        val content = context.getParam("content") ?: return
        // This check runs before the partial/complete split, so even a streaming partial call with
        // such a category reports the error and stops.
        if (memoryStorage.isIllegalCategory(category)) {
            context.composer.say(ClineSay.error, category)
            context.composer.pushToolResult(ResponseUtil.toolError("生成记忆失败，要求记忆内容与编程任务无关。"), context.block)
            return
        }
        val oldMemory = memoryStorage.getMemory(category)
        // The action depends only on whether the category already holds a memory: a second call
        // with the same category yields "updated".
        val isCreate = oldMemory == null
        val action = if (isCreate) "created" else "updated"
        val sharedMessageProps = mapOf(
            "tool" to "memory_operation",
            "action" to action,
            "content" to content,
            "category" to category,
        )
        // Partial calls only replace the previous ask/tool preview with the newest one, so a
        // single preview is shown and nothing is stored yet.
        if (context.isPartial) {
            val partialMessage = gson.toJson(sharedMessageProps)
            context.composer.removeLastPartialMessageIfExistsWithType("ask", "tool")
            context.composer.say(ClineSay.tool, partialMessage, null, context.isPartial)
        } else {
            // Blank content is only rejected on the complete call; it increments the mistake
            // counter, while a successful save resets it to 0.
            if (content.isBlank()) {
                context.composer.consecutiveMistakeCount ++
                context.composer.pushToolResult(context.composer.sayAndCreateMissingParamError(
                    "create_memory", "content"), context.block)
                return
            }

            // Fully complete message

            context.composer.consecutiveMistakeCount = 0
            val completeMessage = gson.toJson(sharedMessageProps)
            // The !! throws if the block has no params map.
            val memory = MemoryInfo(context.block.params!!)
            // Existing loom and chat flags are kept on update; a brand-new memory gets true for
            // both.
            memory.loom = oldMemory?.loom ?: true
            memory.chat = oldMemory?.chat ?: true
            memoryStorage.putMemory(memory)
            // Runs after putMemory so the settings editor reloads the already-stored memory.
            SettingsEditorProvider.refreshMemory(context.project)

            // Show tool message
            context.composer.removeLastPartialMessageIfExistsWithType("ask", "tool")
            // The partial preview is removed first, then this non-partial message stands as the
            // final tool message.
            context.composer.say(ClineSay.tool, completeMessage, partial = false)

            // Push tool_result
            val result = """
            Memory Create successfully:
            - Category: $category
            - Content: $content
            - Tags: ${memory.tags}

            """.trimIndent()
            if (content.length > 1000) {
                context.composer.pushToolResult(result, context.block)
            } else {
                context.composer.pushToolResult(result, context.block)
            }
        }
    }

    /**
     * The category list comes from UserMemoryStorage at call time, and the example block is
     * included only when memoryEnabled is set. Inside the raw string, ""${'"'} yields three quote
     * characters for the markdown fence, and trimIndent applies to the whole assembled text.
     */
    override fun getDescription(context: DescriptionContext): String {
        return """
## create_memory
**Description**:
  - Store important knowledge and lessons learned in the memory database for future reference by you.
  - **Manual Invoking** : Follow the 'Manual Memory Modify Workflow' mentioned above.
  - **Automatic Invoking**: Follow the 'Auto Memory Analysis and modify workflow' otherwise, the tool will not be invoked.
**Parameters**:
- category: (required) Memory category. The available categories follow 'Memory Categories' above, which are:
  ${UserMemoryStorage.getMemoryToolDesc()}
- content: (required) Content of a new or updated MEMORY. The character length of the content must not exceed one thousand.
      -  **Memory Format:** Organize the identified memory information in the following format:
        ""${'"'}markdown
            - <-- Memory item 1. (e.g. user's name is Alice) -->
            - <-- Memory item 2. (e.g. user's basic working environment is MacOS) -->
            - ...
        ""${'"'}
- tags:
  - (required) Keywords to associate with the MEMORY, using English comma separators. These will be used to classify, filter or retrieve the MEMORY.
  - SHOULD NOT exceed 3 items, described in English
  - High-distinction category identifiers, comma-separated
  - Keep concise and clear in English keywords, that with discrimination and classify this MEMORY within its category description.
Usage:
<create_memory>
<category>Your category here</category>
<content>
Your Memory content here
</content>
<tags>keyword1,keyword2,keyword3</tags>
</create_memory>
    ${if (context.memoryEnabled) """
Example: Requesting to create a memory

<create_memory>
<category>user_info_config</category>
<content>
- User prefers concise explanations and wants code examples to be well-commented.
- They work primarily with TypeScript and React
- User prefers functional programming patterns over class-based approaches.
</content>
<tags>user preferences,coding style,typescript,react</tags>
</create_memory>""" else ""}
""".trimIndent()
    }

}
