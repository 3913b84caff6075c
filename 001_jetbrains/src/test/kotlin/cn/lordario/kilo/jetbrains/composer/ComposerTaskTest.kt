/*
 * Drives one AgentPage over a single StandInFixture per class instance, so every test shares the
 * same project, page and composer. A test starts a task, waits for the ask it expects, answers it,
 * and then checks the log lines or the composer's saved state. `task` returns a log index, and
 * `f.lines.size` gives the same kind of index. Passing that index to `await` or `drop` limits a
 * check to lines written after that point. The parser test builds its own Composer and uses
 * neither the page nor the log.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.composer.event.RooCodeEventName
import cn.lordario.kilo.jetbrains.composer.event.TaskEventName
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

/**
 * The agent page's task jobs through `page chat`: a task, the loop to attempt_completion,
 * the answers to its asks, cancel and clear. The stand-in LLM calls a tool when the task says
 * `REPLY:<tool>...`, and completes with the first line of a tool result.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ComposerTaskTest {
    /**
     * The first line, "alpha line", is what the completion result in the first test must echo back
     * from the read_file result.
     */
    private val f = StandInFixture { File(it, "a.txt").writeText("alpha line\nbeta\n") }
    /**
     * PER_CLASS creates this field once, so tasks from earlier tests are what cancel and clear
     * replace later on.
     */
    private val p = AgentPage(f)

    @AfterAll
    fun close() = f.close()

    @Test
    fun `a task reads a file after approval, feeds the result back and completes`() {
        // `from` marks where this task's log lines begin, so awaits further down ignore output
        // from earlier tests.
        val from = p.task("REPLY:<read_file><path>a.txt</path></read_file>")
        p.asked("tool")
        f.await("readFile", from)
        val events = mutableListOf<TaskEventName>()
        // The listener is registered after the task starts but before approval, so it collects
        // only events from the approval onward.
        p.provider.composer.on(RooCodeEventName::class) { events += it.getName() }
        p.answer("yesButtonClicked")
        p.asked("completion_result")
        // The completion text equals the file's first line, which shows the tool result went back
        // to the model.
        f.await(""""say":"completion_result","text":"alpha line"""", from)
        assertContains(events, TaskEventName.Message)
    }

    @Test
    fun `a denied tool is reported to the model with the user's reason`() {
        p.task("REPLY:<read_file><path>a.txt</path></read_file>")
        p.asked("tool")
        p.answer("noButtonClicked", "not that one")
        p.asked("completion_result")
        // The last user-role entry of the saved API history is the message the model received
        // after the denial, so it must carry both the denial and the feedback.
        val sent = p.provider.composer.getSavedApiConversationHistory()!!.last { it.role == Role.user }.content
        assertContains(sent, "The user denied this operation.")
        assertContains(sent, "<feedback>\nnot that one\n</feedback>")
    }

    @Test
    fun `a failed request is asked about and retried`() {
        val models = ModelsConfiguration.getInstance().state
        val model = models.serverLoomModel
        // Nothing listens on port 1 of the loopback address, so the request fails and the composer
        // asks api_req_failed.
        models.serverLoomModel = ModelsConfiguration.ModelConfig("server", "server", baseUrl = "http://127.0.0.1:1/v1")
        val from = p.task("hello")
        p.asked("api_req_failed")
        // The real model is restored before the retry is approved; otherwise the retry would fail
        // again and "Echo: hello" would never appear.
        models.serverLoomModel = model
        p.answer("yesButtonClicked")
        f.await("Echo: hello", from)
    }

    @Test
    fun `replies without a tool count as mistakes until the limit asks for guidance`() {
        val from = p.task("hello")
        p.asked("mistake_limit_reached")
        // Only final (non-partial) Echo replies after this task's start are counted: three replies
        // without a tool reach the mistake limit.
        val replies = f.lines.drop(from).filter { "messageUpdated" in it && "\"text\":\"Echo: " in it && "\"partial\":false" in it }
        assertEquals(3, replies.size)
        // The guidance answer is a reply that calls attempt_completion, so the next turn
        // completes.
        p.answer("messageResponse", "REPLY:<attempt_completion><result>guided</result></attempt_completion>")
        p.asked("completion_result")
        // A successful tool use resets the mistake counter to zero.
        assertEquals(0, p.provider.composer.consecutiveMistakeCount)
    }

    @Test
    fun `cancel stops the task and reopens it from history, clear starts a clean one`() {
        p.task("REPLY:<read_file><path>a.txt</path></read_file>")
        p.asked("tool")
        // Cancel keeps the same task id and offers resume_task; clear then assigns a new one.
        val id = p.provider.taskId
        p.send("""{"type":"cancelTask"}""")
        p.asked("resume_task")
        assertEquals(id, p.provider.taskId)
        // The line count is taken before clearing, so the empty clineMessages must come from this
        // clear.
        val from = f.lines.size
        p.send("""{"type":"clearTask"}""")
        f.await(""""clineMessages":[]""", from)
        assertNotEquals(id, p.provider.taskId)
    }

    @Test
    fun `streamed replies split into text and tool blocks, partial until the closing tag`() {
        val c = Composer(f.ide.project, "parse")
        // The content holds a literal "</content>" inside a string, and the parameter still ends
        // at the last closing tag before </write_to_file>, with the surrounding newlines trimmed.
        val done = c.parseAssistantMessage("Writing it.\n<write_to_file>\n<path>b.kt</path>\n<content>\nval s = \"</content>\"\n</content>\n</write_to_file>")
        assertEquals(listOf("text", "tool_use"), done.map { it.type })
        assertEquals("Writing it.", done[0].content)
        assertEquals(false, done[1].partial)
        assertEquals("val s = \"</content>\"", done[1].getParam("content"))

        // The stream stops inside the closing tag: the block stays partial and the cut-off "</pa"
        // is left out of the path.
        val streaming = c.parseAssistantMessage("<read_file>\n<path>src/a.k</pa")
        assertEquals(true, streaming.single().partial)
        assertEquals("src/a.k", streaming.single().getParam("path"))
        // a tag only half arrived opens nothing yet; a tag that is no tool stays text
        assertEquals(listOf("Reading."), c.parseAssistantMessage("Reading.\n<read_fi").map { it.content })
        // <b> is not a tool name, so the whole reply stays one text block with its tags intact.
        assertEquals("a <b>bold</b> word", c.parseAssistantMessage("a <b>bold</b> word").single().content)
    }
}
