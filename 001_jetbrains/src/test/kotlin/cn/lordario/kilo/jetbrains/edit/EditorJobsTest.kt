/*
 * Drives the editor actions through StandInFixture: run sends launcher commands, and lines
 * collects everything the launcher prints. The fixture's setup builds a git repository with a
 * committed file that is modified, a deleted file and a staged new file. It also writes source
 * files whose "REPLY:" text is the answer each job is expected to give back. A test triggers an
 * action, then polls inlays or awaits printed markers from a recorded line index, and settles
 * edits through the Accept or Reject lenses. Because of the class lifecycle, one fixture serves
 * every test.
 */
package cn.lordario.kilo.jetbrains.edit

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.fail

/**
 * The editor jobs as the launcher runs them: explain, docstrings, the quick-command button, the
 * chat's inline edit commands, the commit message and the diff review.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EditorJobsTest {
    /**
     * The setup runs in the fresh project directory before the launcher starts using it.
     */
    private val f = StandInFixture { dir ->
        fun git(vararg args: String) =
            ProcessBuilder(listOf("git", "-c", "user.name=t", "-c", "user.email=t@t") + args).directory(dir).start().waitFor()
        fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs() }.writeText(text)
        git("init", "-q")
        write("m.kt", "val m = 1\n")
        write("d.kt", "val d = 1\n")
        // Once m.kt and d.kt are committed, m.kt is changed, d.kt is deleted and n.kt is staged.
        // The commit-message test reads these three changes, and n.kt's reply gives "feat: add n".
        git("add", "m.kt", "d.kt")
        git("commit", "-q", "-m", "init")
        write("m.kt", "val m = 2\n")
        File(dir, "d.kt").delete()
        write("n.kt", "REPLY: feat: add n\n")
        git("add", "n.kt")
        write("a.kt", "fun a() = 1 // REPLY: /** A. */\nfun a() = 1\nfun b() = 2\n")
        write("ro.kt", "fun r() = 1\n")
        write("q.kt", "fun q() = 1 // REPLY: fun q() = 1 // one\n")
        write("s.kt", "fun s() = 1\nval after = 0\n")
        write("e.kt", "fun one() = 1\nfun two() = 2\nfun three() = 3\n")
        // T.kt has no test file yet, while U.kt already has src/test/kotlin/UTest.kt. The two
        // generate-test cases rely on this difference.
        write("src/main/kotlin/T.kt", "fun t() = 1 // REPLY: class TTest\n")
        write("src/main/kotlin/U.kt", "fun u() = 1 // REPLY: class UTest2\n")
        write("src/test/kotlin/UTest.kt", "class UTest\n")
    }

    @AfterAll
    fun close() = f.close()

    /** Runs the command until a line it prints contains text. */
    private fun poll(command: String, text: String): String {
        // Up to 150 tries, 100 ms apart, which is about 15 seconds.
        repeat(150) {
            // Only lines printed by this run are searched, so a match from an earlier step is
            // never reused.
            val from = f.lines.size
            f.run(command)
            f.lines.drop(from).firstOrNull { text in it }?.let { return it }
            Thread.sleep(100)
        }
        fail("'$command' never printed '$text':\n" + f.lines.takeLast(40).joinToString("\n"))
    }

    /** The document of path, as the launcher prints it. */
    private fun text(path: String): String {
        val from = f.lines.size
        f.run("text $path")
        // The first line printed after the command is skipped, and the rest is returned as the
        // document's text.
        return f.lines.drop(from + 1).joinToString("\n")
    }

    @Test
    fun `explain sends the selection to the chat and is hidden while login is needed`() {
        val from = f.lines.size
        f.run("select e.kt 1 1", "action coderider-kilo.CodeExplainAction")
        f.await("Echo: Explain the following code from the file", from)
        val state = CockpitConfiguration.getInstance().state
        val userId = state.userId
        // An empty userId means a login is needed, which disables the action. The finally block
        // puts the id back so later tests still have a login.
        state.userId = ""
        try {
            f.run("action coderider-kilo.CodeExplainAction")
            f.await("action coderider-kilo.CodeExplainAction is disabled here", from)
        } finally {
            state.userId = userId
        }
    }

    @Test
    fun `docstrings stream between lenses, accept keeps them, reject restores, read-only is refused`() {
        f.run("select a.kt 1 2", "action coderider-kilo.DocstringsAction")
        // The Accept lens shows while the streamed docstring sits in the document.
        poll("inlays a.kt", "lens Accept")
        assertContains(text("a.kt"), "/** A. */\nfun a() = 1\nfun b() = 2")
        // The original line with its reply comment is shown among the inlays as dropped.
        poll("inlays a.kt", "dropped fun a() = 1 // REPLY: /** A. */")
        f.run("click a.kt Accept")
        assertContains(text("a.kt"), "/** A. */\nfun a() = 1\nfun b() = 2")

        f.run("select a.kt 3 3", "action coderider-kilo.DocstringsAction")
        poll("inlays a.kt", "lens Reject")
        assertContains(text("a.kt"), "Echo: Add docstrings")
        f.run("click a.kt Reject")
        assertContains(text("a.kt"), "/** A. */\nfun a() = 1\nfun b() = 2")

        val from = f.lines.size
        // A read-only file disables the action instead of starting an edit.
        f.run("readonly ro.kt", "select ro.kt 1 1", "action coderider-kilo.DocstringsAction")
        f.await("action coderider-kilo.DocstringsAction is disabled here", from)
    }

    @Test
    fun `the button on a code block streams comments, is busy until decided, and sends explain to the extension`() {
        f.run("open q.kt")
        // The quick-command render inlay appears once the file is open.
        poll("inlays q.kt", "CockpitInlineQuickCommandRender")
        // "answer" supplies the choice the click then asks for.
        f.run("answer Add Comments", "click q.kt CockpitInlineQuickCommandRender")
        poll("inlays q.kt", "lens Accept")
        assertContains(text("q.kt"), "fun q() = 1 // one")
        val from = f.lines.size
        // Clicking again before Accept or Reject only prints a hint.
        f.run("click q.kt CockpitInlineQuickCommandRender")
        f.await("[hint] An edit is already running", from)
        f.run("click q.kt Accept", "answer Explain Code", "click q.kt CockpitInlineQuickCommandRender")
        val explain = f.await("[extension] coderider-kilo.explainCode", from)
        assertContains(explain, "q.kt\",\"fun q() \\u003d 1 // one\",1,1]")
    }

    /**
     * The arguments are pasted into the JSON as they are, so callers write "\\n" to get an escaped
     * newline and must not pass quotes.
     */
    private fun submit(commandType: String, text: String, path: String, label: String, code: String) = f.run(
        """page chat {"command":"chatSubmit","payload":{"text":"$text","commandType":"$commandType",""" +
            """"messageExtra":{"fileMentions":[{"data":{"codePath":"$path","label":"$label","codeContent":"$code"}}]}}}"""
    )

    @Test
    fun `chat edit commands write into the mentioned lines, and generate-test writes a new test file or shows the diff of an existing one`() {
        submit("edit-code", "REPLY: fun two() = 22", "e.kt", "e.kt:2-2", "fun two() = 2")
        poll("inlays e.kt", "lens Accept")
        assertContains(text("e.kt"), "fun one() = 1\nfun two() = 22\nfun three() = 3")
        f.run("click e.kt Accept")

        // With no test file for T.kt, one is created under src/test/kotlin.
        submit("generate-test", "tests", "src/main/kotlin/T.kt", "T.kt", "fun t() = 1 // REPLY: class TTest\\n")
        poll("inlays src/test/kotlin/TTest.kt", "lens Accept")
        assertContains(text("src/test/kotlin/TTest.kt"), "class TTest")
        f.run("click src/test/kotlin/TTest.kt Accept")
        val from = f.lines.size
        // UTest.kt already exists, so a diff is shown instead of a new file being written.
        submit("generate-test", "tests", "src/main/kotlin/U.kt", "U.kt", "fun u() = 1 // REPLY: class UTest2\\n")
        f.await("[diff] UTest.kt", from)
    }

    @Test
    fun `smell-code puts the mentioned manual rules into the prompt, and an empty rules line without one`() {
        val rule = File(f.projectDir, "s_manual.md").apply { writeText("Keep it short.") }
        // Without a mention, the text after "if any:" runs straight on to the file's next line.
        // With @path, the rule appears under the heading "# s_manual.md".
        for ((text, expected) in listOf("smell" to "if any:\nval after = 0", "smell @${rule.path}" to "# s_manual.md\nKeep it short.")) {
            submit("smell-code", text, "s.kt", "s.kt:1-1", "fun s() = 1 // REPLY: fun s() = 1")
            poll("inlays s.kt", "lens Accept")
            assertContains(text("s.kt"), expected)
            // Reject restores s.kt, so the second round starts from the same text.
            f.run("click s.kt Reject")
        }
    }

    @Test
    fun `the commit message streams from the new, deleted and modified files of the git repository`() {
        val from = f.lines.size
        f.run("commit", "action coderider-kilo.GenerateCommitMessageAction")
        // The message comes from n.kt's reply.
        f.await("[commit message] feat: add n", from)
    }

    @Test
    fun `the change shown in a diff goes to the chat for review`() {
        val from = f.lines.size
        // The diff of m.kt against HEAD is sent to the chat, and the echo returns the prompt text
        // followed by that git diff.
        f.run("diff m.kt", "action coderider-kilo.GeneratePreviewAction")
        f.await("Echo: 我现在有这些变化diff --git a/m.kt b/m.kt", from)
    }
}
