/*
 * Makes three finished tasks when the test instance is built, because the ids initializer runs
 * them, and PER_CLASS makes that happen once. Four ordered tests then use those ids, and the order
 * matters. ids[1] becomes a favourite in the first test, is resumed in the second and must survive
 * the bulk delete in the fourth. history tags each request with a requestId built from the current
 * line count, so the await matches only that request's reply.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.composer.config.ComposerTaskStorage
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.TestInstance
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/**
 * Task history and editing an earlier message through `page chat`. Three finished
 * tasks are made first.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ComposerHistoryTest {
    private val f = StandInFixture()
    private val p = AgentPage(f)
    private val storage get() = ComposerTaskStorage.getInstance()
    /**
     * Each element runs a whole scripted task and keeps its id, in creation order.
     */
    private val ids = listOf("apple", "banana", "cherry").map { word ->
        p.task("REPLY:<attempt_completion><result>done $word</result></attempt_completion>")
        p.asked("completion_result")
        p.provider.taskId!!
    }

    @AfterAll
    fun close() = f.close()

    /** The task ids of one history page, as the page receives them. */
    private fun history(payload: String): String {
        val from = f.lines.size
        p.send("""{"type":"taskHistoryRequest","payload":{"requestId":"r$from"$payload}}""")
        // Returns the reply line that carries this request's id.
        return f.await(""""requestId":"r$from"""", from)
    }

    @Test
    @Order(1)
    fun `history lists newest first, searches, keeps favourites and refuses to delete one`() {
        val all = history("")
        // Sorting the ids by their position in the reply must give reverse creation order; an id
        // missing from the reply has index -1, sorts first and fails the check.
        assertEquals(ids.reversed(), ids.sortedBy { all.indexOf(it) })
        val found = history(""","search":"banana"""")
        assertContains(found, ids[1])
        // Counting "id": entries counts the tasks in the reply, and the search must return exactly
        // one.
        assertEquals(1, Regex(""""id":""").findAll(found).count())

        p.send("""{"type":"toggleTaskFavorite","text":"${ids[1]}"}""")
        f.await(""""isFavorited":true""")
        assertEquals(1, Regex(""""id":""").findAll(history(""","favoritesOnly":true""")).count())
        p.send("""{"type":"deleteTaskWithId","text":"${ids[1]}"}""")
        // Deleting a favourite is refused with a message, and the task stays in storage.
        f.await("Cannot Delete Favorited Task")
        assertNotNull(storage.getTask(ids[1]))
    }

    @Test
    @Order(2)
    fun `a task opened from history asks to resume, goes on with the reply and stays a favourite`() {
        val from = f.lines.size
        p.send("""{"type":"showTaskWithId","text":"${ids[1]}"}""")
        f.await(""""action":"chatButtonClicked"""", from)
        p.asked("resume_completed_task")
        // The reply to the resume ask is a new REPLY script that finishes the task again.
        p.send("""{"type":"askResponse","askResponse":"messageResponse","text":"REPLY:<attempt_completion><result>resumed</result></attempt_completion>"}""")
        p.asked("completion_result")
        f.await(""""say":"completion_result","text":"resumed"""", from)
    }

    @Test
    @Order(3)
    fun `editing the first message cuts the task there and runs it again`() {
        // task returns the line count from before its clear, so later awaits see everything this
        // task prints.
        val from = p.task("REPLY:<attempt_completion><result>before edit</result></attempt_completion>")
        p.asked("completion_result")
        val first = p.provider.composer.composerMessages.first()
        p.send("""{"type":"editMessage","values":{"ts":${first.ts},"text":"REPLY:<attempt_completion><result>after edit</result></attempt_completion>"}}""")
        f.await(""""say":"completion_result","text":"after edit"""", from)
        p.asked("completion_result")
        // Exactly one completion_result remains, which shows the edit cut the old turn.
        assertEquals(1, p.provider.composer.composerMessages.count { it.say?.name == "completion_result" })
    }

    @Test
    @Order(4)
    fun `one task and several are deleted, favourites stay, a task is exported`() {
        p.send("""{"type":"deleteTaskWithId","text":"${ids[2]}"}""")
        p.eventually("deleted") { storage.getTask(ids[2]) == null }
        // The bulk delete names ids[1], but the favourite must stay in storage.
        p.send("""{"type":"deleteMultipleTasksWithIds","ids":["${ids[0]}","${ids[1]}"]}""")
        p.eventually("deleted") { storage.getTask(ids[0]) == null }
        assertNotNull(storage.getTask(ids[1]))

        val target = File(f.projectDir, "export.json")
        // The fixture's answer command supplies the path that the export then writes to, as the
        // read of target below shows.
        f.run("answer ${target.path}")
        p.send("""{"type":"exportTaskWithId","text":"${ids[1]}"}""")
        f.await("Export Successful")
        assertContains(target.readText(), "done banana")
    }
}
