package cn.lordario.kilo.jetbrains.composer.tools.task

import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import cn.lordario.kilo.jetbrains.composer.TodoItem
import cn.lordario.kilo.jetbrains.composer.common.defaultModeSlug
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.mode.ComposerModeManager
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName

import com.google.gson.Gson
import com.intellij.openapi.components.service

import java.util.UUID

class NewTaskTool : BaseToolExecutor(ToolName.NEW_TASK) {
    /**
     * One Gson instance builds both the streaming preview JSON and the approval JSON.
     */
    private val gson = Gson()

    override fun getRequiredParameters(): List<String> = listOf("mode", "message")
    override fun getOptionalParameters(): List<String> = listOf("todos")

    override fun getDescription(context: DescriptionContext): String {
        val PROMPT_WITHOUT_TODOS = """## new_task
Description: This will let you create a new task instance in the chosen mode using your provided message.

Parameters:
- mode: (required) The slug of the mode to start the new task in (e.g., "code", "debug", "architect").
- message: (required) The initial user message or instructions for this new task.

Usage:
<new_task>
<mode>your-mode-slug-here</mode>
<message>Your initial instructions here</message>
</new_task>

Example:
<new_task>
<mode>code</mode>
<message>Implement a new feature for the application</message>
</new_task>"""

        val PROMPT_WITH_TODOS = """## new_task
Description: This will let you create a new task instance in the chosen mode using your provided message and initial todo list.

Parameters:
- mode: (required) The slug of the mode to start the new task in (e.g., "code", "debug", "architect").
- message: (required) The initial user message or instructions for this new task.
- todos: (required) The initial todo list in markdown checklist format for the new task.

Usage:
<new_task>
<mode>your-mode-slug-here</mode>
<message>Your initial instructions here</message>
<todos>
[ ] First task to complete
[ ] Second task to complete
[ ] Third task to complete
</todos>
</new_task>

Example:
<new_task>
<mode>code</mode>
<message>Implement user authentication</message>
<todos>
[ ] Set up auth middleware
[ ] Create login endpoint
[ ] Add session management
[ ] Write tests
</todos>
</new_task>"""

        // This flag only chooses which description text the model sees; doExecute never reads it.
        val todosRequired = context.newTaskRequireTodos

        // Use the appropriate prompt based on whether todos are required
        return if (todosRequired) PROMPT_WITH_TODOS else PROMPT_WITHOUT_TODOS
    }

    override suspend fun doExecute(context: ToolContext) {
        // Read the mode, message and todos
        val mode: String? = context.getParam("mode")
        val message: String? = context.getParam("message")
        val todosRaw: String? = context.getParam("todos")

        try {
            // Handle partial block streaming
            if (context.isPartial) {
                val partialMessage = gson.toJson(
                    mapOf(
                        "tool" to "newTask",
                        "mode" to context.composer.removeClosingTag("mode", mode, true),
                        "content" to context.composer.removeClosingTag("message", message, true),
                        "todos" to context.composer.removeClosingTag("todos", todosRaw, true)
                    )
                )
                // Returning here means nothing is validated, approved or created until the
                // complete block arrives.
                context.composer.ask(ClineAsk.tool, partialMessage, true)
                return
            }

            // Validate required parameters
            if (mode.isNullOrBlank()) {
                context.composer.consecutiveMistakeCount++
                context.composer.recordToolError("new_task")
                val errorMsg = context.composer.sayAndCreateMissingParamError("new_task", "mode")
                context.composer.pushToolResult(
                    errorMsg,
                    context.block
                )
                return
            }

            if (message.isNullOrBlank()) {
                context.composer.consecutiveMistakeCount++
                context.composer.recordToolError("new_task")
                val errorMsg = context.composer.sayAndCreateMissingParamError("new_task", "message")
                context.composer.pushToolResult(
                    errorMsg,
                    context.block
                )
                return
            }

            val todos: List<TodoItem> = try {
                if (todosRaw.isNullOrBlank()) {
                    emptyList()
                } else {
                    parseMarkdownChecklist(todosRaw)
                }
            } catch (error: Exception) {
                context.composer.consecutiveMistakeCount++
                context.composer.recordToolError("new_task")
                val errorMsg = "Invalid todos format: must be a markdown checklist"
                context.composer.pushToolResult(
                    ResponseUtil.toolError(errorMsg),
                    context.block
                )
                return
            }

            // Reset mistake count on successful validation
            context.composer.consecutiveMistakeCount = 0
            // The Kotlin literal "\\\\@" is the three characters backslash, backslash, @, and each
            // such run becomes backslash-@. The unescaped text goes to startSubtask and the result
            // message, while the approval preview shows the original message.
            val unescaped = message.replace("\\\\@", "\\@")

            // Validate mode using the mode manager, also accepting the built-in slugs
            val modeManager = context.project.service<ComposerModeManager>()
            // A slug passes if the mode manager knows it or it is act, plan or workflow. Because
            // the mistake count was already reset above, an invalid mode reports an error without
            // raising that count.
            val targetMode = if (modeManager.getModeBySlug(mode) == null && !listOf("act", "plan", "workflow").contains(mode)) {
                context.composer.pushToolResult(
                    ResponseUtil.toolError("Invalid mode: $mode"),
                    context.block
                )
                return
            } else {
                modeManager.getModeBySlugWithDefault(mode)
            }

            // Build the message for approval
            val toolMessage = gson.toJson(mapOf(
                "tool" to "newTask",
                "mode" to targetMode.name,
                "content" to message,
                "todos" to todos
            ))

            // Always fire a tool approval request before creating a new task
            val didApprove = context.composer.askApproval(context.block, ClineAsk.tool, toolMessage)
            // A declined approval returns before the persisted mode is touched, so there is
            // nothing to restore on this path.
            if (!didApprove) {
                return
            }

            val provider = context.project.getService(ComposerProvider::class.java)
            // Store the current mode before switching to the new task's mode,
            // so it can be restored if the subtask is not created.
            val existingMode = provider.composer.getExtensionStateLocked().mode
            // This is read before config.mode is overwritten below. If it were read afterwards, it
            // would return the new mode and the restore path would do nothing; a null mode falls
            // back to defaultModeSlug.
            val previousMode = existingMode ?: defaultModeSlug

            // Set persisted mode so the new task picks it up
            val config = ComposerConfiguration.getInstance().state
            // The new slug is written before startSubtask is called so that the new task picks it
            // up. The raw slug is stored, not targetMode.name.
            config.mode = mode

            // Create the new subtask
            val newTask = context.composer.startSubtask(
                unescaped,
                todos,
                mode
            )

            if (newTask != null) {
                context.composer.pushToolResult(
                    "Successfully created new task in ${targetMode.name} mode with message: $unescaped and ${todos.size} todo items",
                    context.block
                )
            } else {
                // startSubtask was denied by policy — restore previous mode
                provider.handleModeSwitch(previousMode)
                context.composer.pushToolResult(
                    ResponseUtil.toolError("Failed to create new task due to policy restriction"),
                    context.block
                )
            }
        } catch (error: IllegalStateException) {
            // Ends the tool without reporting an error.
        } catch (error: Throwable) {
            // The IllegalStateException catch comes before this one, so any IllegalStateException
            // thrown anywhere above ends the tool silently, and only other throwables reach
            // handleError.
            context.composer.handleError("creating new task", error, context.block)
        }
    }

    private fun parseMarkdownChecklist(markdown: String): List<TodoItem> {
        val items = mutableListOf<TodoItem>()
        val lines = markdown.lines()

        for (line in lines) {
            val trimmed = line.trim()
            // Only trimmed lines shaped like "- [ ] text", "- [x] text" or "- [X] text", with the
            // leading "- " optional, match. All
            // other lines are skipped silently, so input with no matching line produces an empty
            // list rather than an error.
            val todoRegex = "^(?:- )?\\[([ xX])\\]\\s+(.*)$".toRegex()
            // Lines such as "- [ ]" with no text, "* [ ] a" or "[-] a" fail the match because the
            // pattern needs whitespace after the bracket, an optional "- " prefix only, and a
            // status of space, x or X.
            val match = todoRegex.find(trimmed)
            match?.let {
                val status = it.groupValues[1]
                val text = it.groupValues[2].trim()
                // Each item gets a fresh random UUID, so parsing the same checklist twice yields
                // different ids.
                items.add(TodoItem(
                    id = UUID.randomUUID().toString(),
                    content = text,
                    status = when {
                        // A lowercase or uppercase x means COMPLETED, and the only other status
                        // the regex allows, a space, means PENDING.
                        status.equals("x", ignoreCase = true) -> TodoItem.TodoStatus.COMPLETED
                        else -> TodoItem.TodoStatus.PENDING
                    }
                ))
            }
        }
        return items
    }
}
