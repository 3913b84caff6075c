/*
 * Starts an MCP server over streamable HTTP before the fixture so the project's MCP settings can
 * name its port. Each tool then runs through AgentPage.tool with the answers its asks need, and
 * the test checks both the returned result and the composer, configuration or memory state it
 * leaves. Tests that change the mode switch back to code mode in finally, because all tests in the
 * class share the composer and configuration. The MCP test waits for the hub to connect before it
 * calls a tool.
 */
package cn.lordario.kilo.jetbrains.composer.tools

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.composer.AgentPage
import cn.lordario.kilo.jetbrains.composer.TodoItem.TodoStatus
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.mcp.McpHub
import cn.lordario.kilo.jetbrains.composer.mcp.startEverything
import cn.lordario.kilo.jetbrains.config.UserMemoryStorage
import com.intellij.openapi.components.service
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The command, interaction, task, memory, instruction, browser and MCP tools, each called by the model
 * through the agent page as the launcher plays it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TaskToolsTest {
    /**
     * Declared before `fx` so the port exists when the fixture's setup writes the settings.
     */
    private val mcp = startEverything("streamableHttp")
    private val fx = StandInFixture { dir ->
        File(dir, ".coderider").mkdirs()
        File(dir, ".coderider/mcp_settings.json").writeText("""{"mcpServers":{"everything":{"url":"http://127.0.0.1:${mcp.second}/mcp"}}}""")
    }
    private val agent = AgentPage(fx)

    @AfterAll
    fun stop() {
        fx.close()
        mcp.first.destroy()
    }

    @Test
    fun `execute_command runs the command in the terminal and returns its output`() {
        // "hi-42" comes back only if a shell expanded $((40+2)), which shows the command ran in a
        // shell.
        assertHas(agent.tool("<execute_command><command>echo hi-$((40+2))</command></execute_command>", "yes"), "hi-42")
    }

    @Test
    fun `ask_followup_question offers its suggestions and returns the answer`() {
        var question = ""
        // The answer "blue" replies to the question, and the lambda captures the ask's JSON: a
        // suggestion's mode attribute is kept next to its answer.
        val result = agent.tool("<ask_followup_question><question>Which colour?</question><follow_up><suggest>red</suggest>" +
            "<suggest mode=\"architect\">plan it first</suggest></follow_up></ask_followup_question>", "blue") { question = it.text!! }
        assertEquals("""{"question":"Which colour?","suggest":[{"answer":"red"},{"answer":"plan it first","mode":"architect"}]}""", question)
        assertHas(result, "<answer>\nblue\n</answer>")
    }

    @Test
    fun `new_task runs a subtask whose attempt_completion hands its result back to the parent`() {
        val asks = mutableListOf<String>()
        val result = agent.tool("<new_task><mode>code</mode><message>REPLY:<attempt_completion><result>sub done</result></attempt_completion></message>" +
            "<todos>\n[ ] first\n</todos></new_task>", "yes", "yes") { asks.add(it.text!!) }
        assertHas(asks[0], "\"tool\":\"newTask\"")
        assertHas(asks[1], "\"tool\":\"finishTask\"")
        assertHas(result, "sub done")
        assertHas(result, "and 1 todo items")
        // Once the subtask returns, the composer no longer holds a parent task.
        assertEquals(null, agent.provider.composer.parentTask)
    }

    @Test
    fun `plan_mode_response returns the user's reply`() {
        // The reply comes back wrapped in user_message.
        assertHas(agent.tool("<plan_mode_response><response>First read, then write.</response></plan_mode_response>", "go on"), "<user_message>\ngo on\n</user_message>")
    }

    @Test
    fun `run_slash_command returns a built-in command and lists the commands for an unknown one`() {
        assertHas(agent.tool("<run_slash_command><command>init</command></run_slash_command>", "yes"), "Command: init\nDescription: Analyze the codebase")
        // An unknown command gets the list of available commands, here init and test.
        assertHas(agent.tool("<run_slash_command><command>nope</command></run_slash_command>"), "Command 'nope' not found. Available commands: init, test")
    }

    @Test
    fun `create_memory stores the memory without asking and refuses an unknown category`() {
        // No answer is passed, since the memory is stored without an ask.
        assertHas(agent.tool("<create_memory><category>user_info_config</category><content>- prefers tabs</content><tags>style</tags></create_memory>"),
            "Memory Create successfully:")
        assertEquals("- prefers tabs", UserMemoryStorage.getInstance().getMemory("user_info_config")?.content)
        // An unknown category returns a failure message instead of storing anything.
        assertHas(agent.tool("<create_memory><category>gossip</category><content>x</content><tags>y</tags></create_memory>"), "生成记忆失败")
    }

    @Test
    fun `switch_mode switches after approval and refuses an unknown mode`() {
        try {
            // Switching after approval also updates the mode in ComposerConfiguration.
            assertHas(agent.tool("<switch_mode><mode_slug>architect</mode_slug><reason>to plan</reason></switch_mode>", "yes"),
                "Successfully switched from Code mode to Architect mode because: to plan.")
            assertEquals("architect", ComposerConfiguration.getInstance().state.mode)
            assertHas(agent.tool("<switch_mode><mode_slug>nope</mode_slug></switch_mode>"), "Invalid mode: nope")
        } finally {
            agent.send("""{"type":"mode","text":"code"}""")
            agent.eventually("code mode") { ComposerConfiguration.getInstance().state.mode == "code" }
        }
    }

    @Test
    fun `update_todo_list sets the task's todo list, which the next request reminds the model of`() {
        // [x] becomes COMPLETED, [-] IN_PROGRESS and [ ] PENDING; the reminder repeats the list
        // numbered, so "write" is item 2.
        val result = agent.tool("<update_todo_list><todos>\n[x] read\n[-] write\n[ ] test\n</todos></update_todo_list>", "yes")
        assertHas(result, "Todo list updated:\n\n[x] read\n[-] write\n[ ] test")
        assertHas(result, "# REMINDERS")
        assertHas(result, "2. [-] write")
        assertEquals(listOf(TodoStatus.COMPLETED, TodoStatus.IN_PROGRESS, TodoStatus.PENDING), agent.provider.composer.todoList?.map { it.status })
    }

    @Test
    fun `update_todo_list keeps the list the user edited while asked`() {
        // While the ask is pending, the user's own list is sent and the test waits until the
        // composer flags it as user-changed. The result then shows the user's list instead of the
        // model's.
        val result = agent.tool("<update_todo_list><todos>\n[ ] model\n</todos></update_todo_list>", "yes") {
            agent.send("""{"type":"updateTodoList","payload":{"todos":[{"id":"u1","content":"mine","status":"pending"}]}}""")
            agent.eventually("the user's list") { agent.provider.composer.todoListUserChanged }
        }
        assertHas(result, "Todo list updated:\n\n[ ] mine")
        assertEquals(listOf("mine"), agent.provider.composer.todoList?.map { it.content })
    }

    @Test
    fun `fetch_instructions returns how to create a mode and refuses an unknown task`() {
        assertHas(agent.tool("<fetch_instructions><task>create_mode</task></fetch_instructions>", "yes"), "Custom modes are kept in YAML")
        // Both calls are answered "yes", but only create_mode returns instructions.
        assertHas(agent.tool("<fetch_instructions><task>nope</task></fetch_instructions>", "yes"), "Invalid instructions request: nope")
    }

    @Test
    fun `browser_action opens a page after approval and returns its text, and refuses actions it cannot play`() {
        // The URL points at the fixture's server, and the result carries the text of that page.
        assertHas(agent.tool("<browser_action><action>launch</action><url>${fx.server.baseUrl()}/-/user_settings/personal_access_tokens</url></browser_action>", "yes"),
            "Stand-in GitLab personal access token")
        // Actions other than launch, as click shows here, are refused without an ask.
        assertHas(agent.tool("<browser_action><action>click</action></browser_action>"), "The browser action 'click' is not available")
    }

    @Test
    fun `use_mcp_tool and access_mcp_resource reach a connected MCP server, and bad arguments are refused`() {
        val hub = fx.ide.project.service<McpHub>()
        // Waits for the hub's connection to the server, because the tool calls below fail without
        // it.
        agent.eventually("the MCP server connected") { hub.connections["everything"]?.server?.status == "connected" }
        assertHas(agent.tool("<use_mcp_tool><server_name>everything</server_name><tool_name>echo</tool_name><arguments>{\"message\":\"ping\"}</arguments></use_mcp_tool>", "yes"),
            "Echo: ping")
        assertHas(agent.tool("<access_mcp_resource><server_name>everything</server_name><uri>demo://resource/static/document/startup.md</uri></access_mcp_resource>", "yes"),
            "# Everything Server - Startup Process")
        // The arguments [1] are a JSON array rather than an object, so the call is refused without
        // an ask.
        assertHas(agent.tool("<use_mcp_tool><server_name>everything</server_name><tool_name>echo</tool_name><arguments>[1]</arguments></use_mcp_tool>"),
            "Invalid JSON argument used with everything for echo.")
    }
}
