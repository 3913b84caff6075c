/*
 * Builds one project per class with a text file, a Kotlin source, a .coderiderignore that covers
 * secret/, a notebook, and a DOCX and a PDF generated with POI and PDFBox. Each tool call goes
 * through AgentPage.tool, which returns the result the model is sent next. The optional answers
 * ("yes", "no") reply to the tool's asks. The optional lambda runs while the ask is pending. Files
 * written by one test stay on disk for the others, so each test writes to its own paths, and the
 * mode test switches back to code mode at the end.
 */
package cn.lordario.kilo.jetbrains.composer.tools

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.composer.AgentPage
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffVirtualFile
import com.intellij.openapi.fileEditor.FileEditorManager
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/**
 * The file tools, each called by the model through the agent page as the launcher plays it:
 * the task's `REPLY:` makes the LLM stand-in call the tool, the ask is answered, and the result is
 * what the model is sent next.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FileToolsTest {
    private val fx = StandInFixture { dir ->
        File(dir, "a.txt").writeText("alpha\nbeta\ngamma\n")
        File(dir, "src").mkdirs()
        File(dir, "src/Main.kt").writeText("class Main {\n    fun run() = 1\n}\n")
        // The ignore rule covers secret/, which the write and list tests rely on.
        File(dir, ".coderiderignore").writeText("secret/\n")
        File(dir, "secret").mkdirs()
        File(dir, "secret/key.txt").writeText("k\n")
        // A minimal notebook with one code cell, whose source the read must return.
        File(dir, "nb.ipynb").writeText("""{"cells":[{"cell_type":"code","source":["print(42)\n"]}]}""")
        XWPFDocument().use { doc ->
            doc.createParagraph().createRun().setText("docx words")
            File(dir, "d.docx").outputStream().use { doc.write(it) }
        }
        PDDocument().use { pdf ->
            val page = PDPage().also { pdf.addPage(it) }
            PDPageContentStream(pdf, page).use {
                // The text is drawn as a single line on page one, so extracting the page's text
                // yields "pdf words".
                it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                it.newLineAtOffset(50f, 700f); it.showText("pdf words"); it.endText()
            }
            pdf.save(File(dir, "p.pdf"))
        }
    }
    private val agent = AgentPage(fx)
    private val dir = fx.projectDir

    @AfterAll
    fun stop() = fx.close()

    /**
     * Answers "yes" to the read ask; `lines` is inserted inside the tag, after the path.
     */
    private fun read(path: String, lines: String = "") = agent.tool("<read_file><path>$path</path>$lines</read_file>", "yes")

    @Test
    fun `read_file reads text by line range, PDF, DOCX and notebooks, and reports a missing path`() {
        // "alpha\nbeta\ngamma\n" counts as 4 lines because of the trailing newline, and the range
        // 2 to 2 returns only "beta".
        assertHas(read("a.txt", "<start_line>2</start_line><end_line>2</end_line>"), "beta\n... [showing lines 2-2 of 4 lines]")
        assertHas(read("p.pdf"), "pdf words")
        assertHas(read("d.docx"), "docx words")
        assertHas(read("nb.ipynb"), "print(42)")
        // Without a path there is no ask to answer, and the missing-parameter error comes back
        // directly.
        assertHas(agent.tool("<read_file><start_line>1</start_line></read_file>"), "Missing required parameters for read_file: path")
    }

    @Test
    fun `write_to_file shows a diff tab and writes after approval, and a denial or an ignored path leaves the disk alone`() {
        var diffTab: DiffVirtualFile? = null
        // The lambda runs while approval is pending, which is when the diff tab is open.
        assertHas(agent.tool("<write_to_file><path>new/b.txt</path><content>hello\n</content></write_to_file>", "yes") {
            diffTab = FileEditorManager.getInstance(fx.ide.project).openFiles.filterIsInstance<DiffVirtualFile>().singleOrNull()
        }, "<final_file_content path=\"new/b.txt\">\nhello\n</final_file_content>")
        assertEquals("hello", diffTab?.editedText)
        assertEquals("hello", File(dir, "new/b.txt").readText().trim())
        // A denied write to an existing file leaves its text unchanged and reports no update.
        val denied = agent.tool("<write_to_file><path>a.txt</path><content>zzz</content></write_to_file>", "no")
        assertHas(denied, "The user denied this operation.")
        assertFalse("Updated" in denied)
        assertEquals("alpha\nbeta\ngamma\n", File(dir, "a.txt").readText())
        // A denied write to a new path creates no file.
        agent.tool("<write_to_file><path>c.txt</path><content>zzz</content></write_to_file>", "no")
        assertFalse(File(dir, "c.txt").exists())
        // The ignored path is refused without an ask, and the file keeps its content.
        assertHas(agent.tool("<write_to_file><path>secret/key.txt</path><content>x</content></write_to_file>"), "blocked by the .coderiderignore")
        assertEquals("k\n", File(dir, "secret/key.txt").readText())
    }

    @Test
    fun `replace_in_file applies a SEARCH-REPLACE block after approval and claims no auto-formatting`() {
        File(dir, "r.txt").writeText("one\ntwo\nthree\n")
        // A single block that replaces the line "two" with "2".
        val diff = "<<<<<<< SEARCH\ntwo\n=======\n2\n>>>>>>> REPLACE\n"
        val replaced = agent.tool("<replace_in_file><path>r.txt</path><diff>\n$diff</diff></replace_in_file>", "yes")
        assertHas(replaced, "one\n2\nthree")
        // The result must not claim auto-formatting.
        assertFalse("applied the following auto-formatting" in replaced)
        assertEquals("one\n2\nthree", File(dir, "r.txt").readText().trim())
    }

    @Test
    fun `new_rule writes into the project's rules folder and refuses a name without a rule suffix`() {
        // A file named style_auto.md is written under .coderider/rules, while style.md is refused
        // with the suffix message.
        agent.tool("<new_rule><filename>style_auto.md</filename><content>Use tabs.</content></new_rule>", "yes")
        assertEquals("Use tabs.", File(dir, ".coderider/rules/style_auto.md").readText().trim())
        assertHas(agent.tool("<new_rule><filename>style.md</filename><content>x</content></new_rule>"), "Filename must end with")
    }

    @Test
    fun `list_files marks ignored paths and the file tree leaves them out, search_files shows matches in context, list_code_definition_names reads the PSI`() {
        val listed = agent.tool("<list_files><path>.</path></list_files>", "yes")
        // The first user message in the history carries the project file tree: Main.kt appears in
        // it, but the ignored key.txt does not.
        val tree = agent.provider.composer.getSavedApiConversationHistory()!!.first { it.role == Role.user }.content
        assertHas(tree, "Main.kt")
        assertFalse("key.txt" in tree)
        // Each entry must sit on its own line; the ignored directory is still listed, with a
        // marker before its name.
        listOf("\na.txt\n", "\n\uD83D\uDD12 secret/\n", "\nsrc/\n").forEach { assertHas(listed, it) }
        // A match is shown with its surrounding lines, each prefixed with "│" and framed by
        // "│----".
        assertHas(agent.tool("<search_files><path>src</path><regex>fun \\w+</regex></search_files>", "yes"),
            "Found 1 result.\n\nsrc/Main.kt\n│----\n│class Main {\n│    fun run() = 1\n│}\n│----")
        assertHas(agent.tool("<list_code_definition_names><path>src</path></list_code_definition_names>", "yes"), "fun run() = 1")
    }

    @Test
    fun `a mode without the edit group refuses write_to_file and tells the model`() {
        // Switching back to code mode in finally keeps later tests, which share the composer, out
        // of ask mode.
        try {
            agent.send("""{"type":"mode","text":"ask"}""")
            // Waits until the composer has applied the mode before the tool is called.
            agent.eventually("ask mode") { agent.provider.composer.chatSettings?.mode == "ask" }
            assertHas(agent.tool("<write_to_file><path>m.txt</path><content>x</content></write_to_file>"), "Tool write_to_file is not allowed in ask mode.")
            assertFalse(File(dir, "m.txt").exists())
        } finally {
            agent.send("""{"type":"mode","text":"code"}""")
            agent.eventually("code mode") { agent.provider.composer.chatSettings?.mode == "code" }
        }
    }
}
