/*
 * Tests answerLines, which takes the code lines out of a model answer, and streamDiff, which lines
 * them up against the original lines. Each resulting line is tagged NEW, SAME, OLD or PENDING.
 * editorText builds the text the editor shows from such a list.
 */
package cn.lordario.kilo.jetbrains.edit

import cn.lordario.kilo.jetbrains.edit.DiffLineType.NEW
import cn.lordario.kilo.jetbrains.edit.DiffLineType.OLD
import cn.lordario.kilo.jetbrains.edit.DiffLineType.PENDING
import cn.lordario.kilo.jetbrains.edit.DiffLineType.SAME
import kotlin.test.Test
import kotlin.test.assertEquals

class StreamDiffTest {
    /**
     * Pairs make a whole diff comparable in one assertEquals.
     */
    private fun types(diff: List<DiffLine>) = diff.map { it.type to it.text }

    @Test
    fun `answer lines come from inside the fence and leave out the unfinished last line`() {
        // Only the fenced lines are kept; without a fence, the whole text is used and trailing
        // blank lines are dropped.
        assertEquals(listOf("a", "b"), answerLines("Here:\n```kotlin\na\nb\n```\nDone.", true))
        // With the answer unfinished, the last line "b" has no newline yet and is held back.
        assertEquals(listOf("a"), answerLines("```\na\nb", false))
        assertEquals(listOf("x", "y"), answerLines("x\ny\n\n", true))
    }

    @Test
    fun `kept lines match in order, skipped ones are dropped, the rest waits until the answer ends`() {
        val old = listOf("fun a() {", "    return 1", "}", "fun b() = 2")
        // While streaming, the original lines after the last match stay PENDING and remain in the
        // editor text.
        val streaming = streamDiff(old, listOf("/** Doc. */", "fun a() {"), false)
        assertEquals(listOf(NEW to "/** Doc. */", SAME to "fun a() {", PENDING to "    return 1", PENDING to "}", PENDING to "fun b() = 2"), types(streaming))
        assertEquals("/** Doc. */\nfun a() {\n    return 1\n}\nfun b() = 2", editorText(streaming))

        // Once the answer is done, leftover original lines become OLD and leave the editor text,
        // and a changed line shows as NEW before its OLD.
        val done = streamDiff(old, listOf("fun a() {", "    return 2", "}"), true)
        assertEquals(listOf(SAME to "fun a() {", NEW to "    return 2", OLD to "    return 1", SAME to "}", OLD to "fun b() = 2"), types(done))
        assertEquals("fun a() {\n    return 2\n}", editorText(done))
    }

    @Test
    fun `a lone brace or blank line skips no more original lines than the answer replaced`() {
        // Matching the answer's "}" to the original's last line would skip three lines for no
        // answer lines, so it counts as NEW. "val y" then matches, skipping the two lines before
        // it.
        val diff = streamDiff(listOf("val x", "", "val y", "}"), listOf("}", "val y"), true)
        assertEquals(listOf(NEW to "}", OLD to "val x", OLD to "", SAME to "val y", OLD to "}"), types(diff))
    }
}
