/*
 * Sends page chat messages through AgentPage and checks the replies the fixture prints along with
 * the stored configuration, the task storage or the project files. The fixture makes the project a
 * git repository with one commit so that commit search has something to find. sentToModel reads
 * the current task's user turns from ComposerTaskStorage, which shows what actually reached the
 * model. The condense test also calls ComposerPrompter.truncateConversationIfNeeded directly with
 * a built history to check the percent threshold.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import cn.lordario.kilo.jetbrains.composer.prompts.ComposerPrompter
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Settings, context, terminal, todo list, enhance, condense and project memory through
 * `page chat`.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ComposerContextTest {
    private val f = StandInFixture { dir ->
        File(dir, "a.txt").writeText("alpha line\n")
        // The -c options give git a user name and email so the commit works without a global
        // config; waitFor makes each command finish before the next one starts.
        fun git(vararg args: String) =
            ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args).directory(dir).start().waitFor()
        git("init", "-q")
        git("add", "a.txt")
        git("commit", "-q", "-m", "add the alpha file")
    }
    private val p = AgentPage(f)

    @AfterAll
    fun close() = f.close()

    /** The user turns of the current task as the model got them. */
    private fun sentToModel() = ComposerTaskStorage.getInstance().getTask(p.provider.taskId!!)!!
        .apiConversationHistory!!.filter { it.role == Role.user }.joinToString("\n") { it.content }

    @Test
    fun `settings are stored and echoed, a missing value falls back where the handler says`() {
        p.reply("""{"type":"alwaysAllowReadOnly","bool":true}""", """"state":{"alwaysAllowReadOnly":true}""")
        p.reply("""{"type":"allowedCommands","commands":["git status","ls"]}""", """"allowedCommands":["git status","ls"]""")
        // The request carries no value, and the echoed state shows the fallback of 5.
        p.reply("""{"type":"requestDelaySeconds"}""", """"state":{"requestDelaySeconds":5}""")
        p.reply("""{"type":"language","text":"fr"}""", """"type":"languageChanged","language":"fr"""")
        val config = ComposerConfiguration.getInstance()
        assertEquals(true, config.alwaysAllowReadOnly)
        // allowedCommands is stored as a JSON array string.
        assertEquals("""["git status","ls"]""", config.allowedCommands)
        assertEquals("fr", config.language)
    }

    @Test
    fun `mentions bring file content to the model, files and commits are searched`() {
        // The @/a.txt mention must put the file's content into the user turn the model gets.
        p.task("Summarize @/a.txt REPLY:<attempt_completion><result>read</result></attempt_completion>")
        p.asked("completion_result")
        assertContains(sentToModel(), "alpha line")
        // The partial query "a.tx" still finds a.txt.
        assertContains(p.reply("""{"type":"searchFiles","query":"a.tx","requestId":"s1"}""", """"type":"fileSearchResults""""), "/a.txt")
        assertContains(p.reply("""{"type":"searchCommits","text":"alpha"}""", """"type":"commitSearchResults""""), "add the alpha file")
    }

    @Test
    fun `a command runs in the terminal, and the user's todo list reaches the model`() {
        p.reply("""{"type":"runCommand","text":"echo ran \u003e ran.txt"}""", "] $ echo ran > ran.txt")
        p.eventually("the command's file") { File(f.projectDir, "ran.txt").exists() }

        p.send("""{"type":"clearTask"}""")
        p.eventually("a clean task") { p.messages.isEmpty() }
        p.send("""{"type":"updateTodoList","payload":{"todos":[{"content":"write the tests","status":"in_progress"},"ship it"]}}""")
        p.eventually("the todo list") { p.provider.composer.todoList?.size == 2 }
        p.send("""{"type":"newTask","text":"REPLY:<attempt_completion><result>listed</result></attempt_completion>"}""")
        p.asked("completion_result")
        assertContains(sentToModel(), "write the tests")
    }

    @Test
    fun `a prompt is enhanced, and a task is condensed by hand or once its context passes the threshold`() {
        p.reply("""{"type":"enhancePrompt","text":"REPLY:Add unit tests for the parser."}""", """"type":"enhancedPrompt","text":"Add unit tests for the parser."""")

        p.task("hello")
        // A task with no REPLY: script ends at the mistake_limit_reached ask; condensing it by id
        // gives a reply that contains the summary text.
        p.asked("mistake_limit_reached")
        val id = p.provider.taskId
        assertContains(p.reply("""{"type":"condenseTaskContextRequest","text":"$id"}""", """"say":"condense_context""""), "Echo: Summarize")
        p.task("REPLY:<attempt_completion><result>short</result></attempt_completion>")
        p.asked("completion_result")
        // Condensing the short finished task gives condense_context_error instead.
        p.reply("""{"type":"condenseTaskContextRequest","text":"${p.provider.taskId}"}""", """"say":"condense_context_error"""")

        // The history is a system message, six alternating user and assistant turns of "turn n "
        // repeated 1500 times, and a final user message, 8 messages in all.
        val history = listOf(Message(Role.system, "system")) + (1..6).map { Message(if (it % 2 == 1) Role.user else Role.assistant, "turn $it ".repeat(1500)) } +
            Message(Role.user, "last")
        // Each call sets autoCondenseContextPercent before it runs, so the threshold is the
        // percent passed in.
        fun truncate(percent: Int, msgs: List<Message> = history, retryCount: Int = 0) = runBlocking {
            ComposerConfiguration.getInstance().state.autoCondenseContextPercent = percent
            ComposerPrompter.truncateConversationIfNeeded(msgs, ModelsConfiguration.getInstance().currentLoomModel.key, 0, "", "t", retryCount, Composer(f.ide.project, "t"))
        }
        // At 100 percent the history comes back unchanged, and so does a single message with
        // retryCount 1.
        assertEquals(history, truncate(100))
        assertEquals(history.takeLast(1), truncate(100, history.takeLast(1), retryCount = 1))
        // At 10 percent the long history passes the threshold: the result holds a summary and
        // keeps the last three messages ("turn 5", "turn 6", "last") as they were.
        val condensed = truncate(10)
        assertTrue(condensed.any { it.isSummary })
        assertEquals(history.takeLast(3), condensed.takeLast(3))
    }

    @Test
    fun `project memory is created and updated by its commands and then shown in the prompt`() {
        // memoryOpen is switched on before the memory commands are sent.
        CockpitConfiguration.getInstance().state.memoryOpen = true
        val memory = File(f.projectDir, ".coderider/memory/overview.md")
        for ((command, text) in listOf("Initalize project memory" to "A demo.", "update project memory" to "A tested demo.")) {
            p.task("$command REPLY:<write_to_file><path>.coderider/memory/overview.md</path><content>\n# Overview\n$text\n</content></write_to_file>")
            p.asked("tool")
            // The file is already on disk at the tool ask, before approval; on the second pass it
            // is also left over from the first.
            assertTrue(memory.exists())
            p.answer("yesButtonClicked")
            p.asked("completion_result")
            assertContains(memory.readText(), text)
        }
        // Once the memory exists, the built system prompt has a Project Memory section.
        assertContains(p.reply("""{"type":"getSystemPrompt","mode":"code"}""", """"type":"systemPrompt""""), "Project Memory")
    }
}
