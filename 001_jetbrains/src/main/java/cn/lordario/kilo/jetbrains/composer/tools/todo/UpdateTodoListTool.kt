package cn.lordario.kilo.jetbrains.composer.tools.todo

import cn.lordario.kilo.jetbrains.composer.TodoItem
import cn.lordario.kilo.jetbrains.composer.TodoItem.TodoStatus
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.mapStatus
import cn.lordario.kilo.jetbrains.composer.prompts.ResponseUtil
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.UUID

/**
 * 更新 TODO 列表工具 (参数：todos)
 * - todos 以 markdown checklist 方式传入，如：
 * - [ ] do something
 * - [x] done task
 */
class UpdateTodoListTool : BaseToolExecutor(ToolName.UPDATE_TODO_LIST) {

    private val gson = Gson()

    override fun getRequiredParameters() = listOf("todos")

    override suspend fun doExecute(context: ToolContext) {
        // The value may be null. The partial branch passes it on as is, while the complete branch
        // applies !!, so a missing value there raises NullPointerException and ends in
        // handleError.
        val todosRaw = context.getParam("todos")
        try {
            if (context.isPartial) {
                // 部分更新（预览）
                val partialRaw = context.composer.removeClosingTag("todos", todosRaw, true)
                // Partial items go through the same parsing and normalization as the final call,
                // so the preview shows what the complete list would look like.
                val partialTodos = parseFlexibleTodos(partialRaw).map { todo -> ensureTodoItem(todo) }
                val preview = gson.toJson(
                    mapOf(
                        "tool" to "updateTodoList",
                        "todos" to partialTodos.map { toWireMap(it) }
                    )
                )
                context.composer.ask(ClineAsk.tool, preview, true)
                // Returning here pushes no tool result, so a partial block only refreshes the
                // preview until the complete call arrives.
                return
            }

            // 完整调用：解析、校验、提交
            val todos = parseFlexibleTodos(todosRaw!!).map { t -> ensureTodoItem(t) }
            // The list is empty when the input is blank, when JSON yields no entry with non-empty
            // content, or when markdown parsing fails or finds nothing.
            if (todos.isEmpty()) {
                context.composer.consecutiveMistakeCount++
                context.composer.recordToolError("update_todo_list")
                context.composer.pushToolResult(
                    ResponseUtil.toolError("The 'todos' parameter must be a markdown checklist or a JSON array/object."),
                    context.block
                )
                return
            }

            val completeMessage = gson.toJson(
                mapOf(
                    "tool" to "updateTodoList",
                    "todos" to todos.map { toWireMap(it) }
                )
            )

            val approved = context.composer.askApproval(context.block, ClineAsk.tool, completeMessage)
            if (!approved) {
                return
            }

            // 同步应用到 Composer 状态
            if (context.composer.todoListUserChanged) {
                // User changed todo list: the user's list stays, and is recorded as the user edit
                val userEditMessage = gson.toJson(
                    mapOf(
                        "tool" to "updateTodoList",
                        "todos" to context.composer.todoList.orEmpty().map { toWireMap(it) }
                    )
                )
                context.composer.say(ClineSay.user_edit_todos, userEditMessage, null, false)
                // Clearing the flag lets the next approved call overwrite the list again.
                context.composer.todoListUserChanged = false
            } else {
                // The whole list is replaced with no merging by id, which matches the
                // description's "overwrite the previous one".
                context.composer.todoList = todos
            }

            // The markdown is read from the composer after the branch above, so when a user edit
            // won, the result shows the user's list rather than the submitted one.
            val md = TodoListUtils.todoListToMarkdown(context.composer.todoList.orEmpty())
            context.composer.pushToolResult(
                ResponseUtil.toolResult("Todo list updated:\n\n$md"),
                context.block
            )
        } catch (ce: IllegalStateException) {
            // 静默退出，不写入任何结果
            return
        } catch (t: Throwable) {
            // Any other failure, including the NullPointerException from a missing parameter, is
            // reported through handleError for this block.
            context.composer.handleError("update todo list", t, context.block)
        }
    }

    /**
     * Returns fixed prompt text and does not read the context.
     */
    override fun getDescription(context: DescriptionContext): String {
        return """## update_todo_list

**Description:**
Replace the entire TODO list with an updated checklist reflecting the current state. Always provide the full list; the system will overwrite the previous one. This tool is designed for step-by-step task tracking, allowing you to confirm completion of each step before updating, update multiple task statuses at once (e.g., mark one as completed and start the next), and dynamically add new todos discovered during long or complex tasks.

**Checklist Format:**
- Use a single-level markdown checklist (no nesting or subtasks).
- List todos in the intended execution order.
- Status options:
	 - [ ] Task description (pending)
	 - [x] Task description (completed)
	 - [-] Task description (in progress)

**Status Rules:**
- [ ] = pending (not started)
- [x] = completed (fully finished, no unresolved issues)
- [-] = in_progress (currently being worked on)

**Core Principles:**
- Before updating, always confirm which todos have been completed since the last update.
- You may update multiple statuses in a single update (e.g., mark the previous as completed and the next as in progress).
- When a new actionable item is discovered during a long or complex task, add it to the todo list immediately.
- Do not remove any unfinished todos unless explicitly instructed.
- Always retain all unfinished tasks, updating their status as needed.
- Only mark a task as completed when it is fully accomplished (no partials, no unresolved dependencies).
- If a task is blocked, keep it as in_progress and add a new todo describing what needs to be resolved.
- Remove tasks only if they are no longer relevant or if the user requests deletion.

**Usage Example:**
<update_todo_list>
<todos>
[x] Analyze requirements
[x] Design architecture
[-] Implement core logic
[ ] Write tests
[ ] Update documentation
</todos>
</update_todo_list>

*After completing "Implement core logic" and starting "Write tests":*
<update_todo_list>
<todos>
[x] Analyze requirements
[x] Design architecture
[x] Implement core logic
[-] Write tests
[ ] Update documentation
[ ] Add performance benchmarks
</todos>
</update_todo_list>

**When to Use:**
- The task is complicated or involves multiple steps or requires ongoing tracking.
- You need to update the status of several todos at once.
- New actionable items are discovered during task execution.
- The user requests a todo list or provides multiple tasks.
- The task is complex and benefits from clear, stepwise progress tracking.

**When NOT to Use:**
- There is only a single, trivial task.
- The task can be completed in one or two simple steps.
- The request is purely conversational or informational.

**Task Management Guidelines:**
- Mark task as completed immediately after all work of the current task is done.
- Start the next task by marking it as in_progress.
- Add new todos as soon as they are identified.
- Use clear, descriptive task names."""
    }

    /**
     * 解析多种格式：
     * 1. Markdown checklist 原文
     * 2. JSON 列表：[{id?, content?/text?, status?/done?}] 或 ["simple text"]
     */
    private fun parseFlexibleTodos(input: String): List<TodoItem> {
        // A blank input short-circuits to an empty list, which the caller treats as a mistake on
        // the complete call.
        if (input.isBlank()) return emptyList()
        // 尝试 JSON
        val json = runCatching { JsonParser.parseString(input) }.getOrNull()
        // Input that parses to a scalar, such as a bare word, is neither an object nor an array
        // and falls through to markdown parsing. Text that fails JSON parsing takes the same path.
        if (json != null && json.isJsonNull.not()) {
            if (json.isJsonObject) {
                val obj = json.asJsonObject
                // 支持 { "todos": [ ... ] } 或 单个对象
                if (obj.has("todos") && obj.get("todos").isJsonArray) {
                    return jsonArrayToTodos(obj.get("todos").asJsonArray)
                }
                // 单对象当作只有一个项
                return jsonArrayToTodos(JsonArray().apply { add(obj) })
            } else if (json.isJsonArray) {
                return jsonArrayToTodos(json.asJsonArray)
            }
        }
        // 回退为 markdown checklist
        return runCatching { TodoListUtils.parseMarkdownChecklist(input) }.getOrElse { emptyList() }
    }

    /**
     * Items keep array order, and duplicates are not collapsed.
     */
    private fun jsonArrayToTodos(arr: JsonArray): List<TodoItem> {
        val out = mutableListOf<TodoItem>()
        for (el in arr) {
            // A string entry such as " write tests " becomes a PENDING item "write tests" with a
            // fresh UUID. Blank strings, numbers, booleans and nested arrays add nothing.
            if (el.isJsonPrimitive && el.asJsonPrimitive.isString) {
                val content = el.asString.trim()
                if (content.isNotEmpty()) {
                    out.add(TodoItem(UUID.randomUUID().toString(), content, TodoStatus.PENDING))
                }
            } else if (el.isJsonObject) {
                val o = el.asJsonObject
                // A missing or blank id gets a random UUID, and a numeric id is kept as its text.
                val id = o.getAsJsonPrimitiveOrNull("id")?.asString?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                // "content" wins over "text". When both are missing the content is empty, and the
                // item is skipped at the check below.
                val content = (o.getAsJsonPrimitiveOrNull("content")?.asString
                    ?: o.getAsJsonPrimitiveOrNull("text")?.asString
                    ?: "").trim()
                val statusStr = o.getAsJsonPrimitiveOrNull("status")?.asString
                // Through Gson's getAsBoolean, a string "true" reads as true, and any other
                // non-boolean text reads as false.
                val doneBool = o.getAsJsonPrimitiveOrNull("done")?.asBoolean
                val inProgressBool = o.getAsJsonPrimitiveOrNull("in_progress")?.asBoolean
                // Any of the three inputs may be null, and mapStatus decides how they combine into
                // one status.
                val status = mapStatus(statusStr, doneBool, inProgressBool)
                if (content.isNotEmpty()) {
                    out.add(TodoItem(id, content, status))
                }
            }
        }
        return out
    }

    // 来自 JsonObject 的安全获取
    private fun JsonObject.getAsJsonPrimitiveOrNull(key: String) = if (has(key) && get(key).isJsonPrimitive) getAsJsonPrimitive(key) else null

    /**
     * Unlike the JSON path, this keeps items whose content is empty. It only trims the content,
     * replaces a null content with "", gives a null or blank id a UUID, and turns a null status
     * into PENDING.
     */
    private fun ensureTodoItem(item: TodoItem): TodoItem {
        val id = item.id.takeIf { !it.isNullOrBlank() } ?: UUID.randomUUID().toString()
        val content = item.content?.trim() ?: ""
        val status = item.status ?: TodoStatus.PENDING
        return TodoItem(id, content, status)
    }

    private fun toWireMap(item: TodoItem): Map<String, String> = mapOf(
        "id" to (item.id ?: ""),
        "content" to (item.content ?: ""),
        "status" to (item.status?.name?.lowercase() ?: "todo")
    )
}
