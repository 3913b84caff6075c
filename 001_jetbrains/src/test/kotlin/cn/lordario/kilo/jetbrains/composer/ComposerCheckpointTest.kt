/*
 * Drives checkpoints and diff views through AgentPage. writeB runs a scripted task that writes
 * b.txt, approves the tool ask and waits for completion. Each test then sends a checkpoint or
 * completion message and polls the project files, the task messages or the open editors. diffTab
 * finds the diff tab for b.txt, and click presses a labelled button inside that tab on the EDT.
 * All tests share the fixture and its project directory, so b.txt may be left over from an earlier
 * test.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffFileEditor
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffVirtualFile
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.awt.Container
import java.io.File
import javax.swing.JButton
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/**
 * Checkpoints in the shadow git repository that the git4idea stand-in drives with the real
 * git, and the changes of a finished task shown in the diff tab.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ComposerCheckpointTest {
    /**
     * The fixture callback gets the project directory and seeds a.txt there.
     */
    private val f = StandInFixture { File(it, "a.txt").writeText("one\n") }
    private val p = AgentPage(f)
    private val b = File(f.projectDir, "b.txt")

    @AfterAll
    fun close() = f.close()

    /** A task that writes b.txt, approved, up to its completion ask; returns its messages. */
    private fun writeB(text: String): List<ClineMessage> {
        // The text after REPLY: comes back as the model's answer, here a write_to_file call, so
        // the task stops at a tool ask until it is approved.
        p.task("REPLY:<write_to_file><path>b.txt</path><content>\n$text\n</content></write_to_file>")
        p.asked("tool")
        p.answer("yesButtonClicked")
        p.asked("completion_result")
        return p.messages
    }

    private fun diffTab(): DiffVirtualFile? =
        FileEditorManager.getInstance(f.ide.project).openFiles.filterIsInstance<DiffVirtualFile>().firstOrNull { it.filePath == b.path }

    private fun click(label: String) {
        // single() fails if the tab holds no DiffFileEditor or more than one.
        val editor = FileEditorManager.getInstance(f.ide.project).getEditors(diffTab()!!).filterIsInstance<DiffFileEditor>().single()
        // Walks the component tree to any depth, because the buttons can sit inside nested panels.
        fun buttons(c: Container): List<JButton> = c.components.flatMap { listOfNotNull(it as? JButton) + ((it as? Container)?.let(::buttons) ?: emptyList()) }
        // The click runs on the EDT through invokeAndWait, as Swing requires, and fails unless
        // exactly one button has the label.
        ApplicationManager.getApplication().invokeAndWait { buttons(editor.component).single { it.text == label }.doClick() }
    }

    @Test
    fun `a checkpoint before the task shows its diff and restores workspace and task`() {
        val messages = writeB("new b")
        assertEquals("new b", b.readText())
        // The first checkpoint_saved message comes before the write, so restoring to it removes
        // b.txt.
        val first = messages.first { it.say?.name == "checkpoint_saved" }
        p.send("""{"type":"checkpointDiff","payload":{"ts":${first.ts}}}""")
        p.eventually("the diff tab of b.txt") { diffTab() != null }

        p.send("""{"type":"checkpointRestore","payload":{"ts":${first.ts},"mode":"restore"}}""")
        p.eventually("b.txt removed") { !b.exists() }
        // dropWhile matches by identity, so after the restore the same message object must still
        // be in the list and be followed only by api_req_deleted.
        p.eventually("later messages cut") { p.messages.dropWhile { it !== first }.drop(1).map { it.say?.name } == listOf("api_req_deleted") }
        f.await("The task messages and the project files were restored.")
    }

    @Test
    fun `restoring the task to the checkpoint of a first edit cuts the later turns from the model's history`() {
        writeB("one")
        val two = "<content>two</content>"
        // A second write in the same task adds a second checkpoint_saved, and index 1 picks that
        // one, taken after the first edit.
        p.answer("messageResponse", "REPLY:<write_to_file><path>b.txt</path>$two</write_to_file>")
        p.asked("tool")
        p.answer("yesButtonClicked")
        p.asked("completion_result")
        val afterOne = p.messages.filter { it.say?.name == "checkpoint_saved" }[1]
        p.send("""{"type":"checkpointRestore","payload":{"ts":${afterOne.ts},"mode":"restore"}}""")
        p.eventually("b.txt back to one") { b.readText().trim() == "one" }
        // After the restore, no turn in the saved API history may contain the second write's
        // content.
        p.eventually("the later turns cut") { p.provider.composer.getSavedApiConversationHistory()!!.none { two in it.content } }
        // Removes b.txt so the tests after this one do not start with it.
        b.delete()
    }

    @Test
    fun `changes of a finished task open in the diff tab, reject undoes them and accept keeps them`() {
        // Reject runs first and accept second; rejecting a newly created file removes it, and
        // accepting keeps the written text.
        for (accept in listOf(false, true)) {
            val done = writeB(if (accept) "kept" else "dropped").last { it.say?.name == "completion_result" }
            // The completion message's ts is sent as a string in "number".
            p.send("""{"type":"taskCompletionViewChanges","number":"${done.ts}"}""")
            p.eventually("the diff tab of b.txt") { diffTab() != null }
            click(if (accept) "Accept" else "Reject")
            p.eventually("the diff tab closed") { diffTab() == null }
            if (accept) assertEquals("kept", b.readText()) else assertFalse(b.exists())
        }
    }
}
