/*
 * Checks constructNewFileContent, which applies SEARCH/REPLACE blocks to a file's text and returns
 * a pair of texts. With the last argument true, both halves hold the whole new file. With it
 * false, the test shows both stop after the last applied replacement. The cases cover exact,
 * indentation-tolerant and anchor matches, a repaired marker, refused input and streaming.
 */
package cn.lordario.kilo.jetbrains.composer.util

import cn.lordario.kilo.jetbrains.common.CustomException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class NewFileContentConstructorTest {
    /**
     * Search and replace must each end in a newline, because the markers follow them directly.
     */
    private fun block(search: String, replace: String) =
        "<<<<<<< SEARCH\n$search=======\n$replace>>>>>>> REPLACE\n"

    @Test
    fun `blocks apply in file order and keep the untouched tail`() {
        val original = "a\nb\nc\nd\n"
        // Two blocks are applied top to bottom, and the lines between and after them pass through
        // unchanged.
        val diff = block("b\n", "B\n") + block("d\n", "D1\nD2\n")
        assertEquals("a\nB\nc\nD1\nD2\n" to "a\nB\nc\nD1\nD2\n", constructNewFileContent(diff, original, true))
        assertEquals("x\nb\nc\nd\n", constructNewFileContent(block("a\n", "x\n"), original, true).first)
    }

    @Test
    fun `indentation differences and changed middles fall back to line and anchor matches`() {
        val original = "fun f() {\n    val x = 1\n    return x\n}\n"
        // The trailing spaces and the missing indent in the search still find the indented line.
        assertEquals("fun f() {\n    val x = 2\n    return x\n}\n",
            constructNewFileContent(block("val x = 1   \n", "    val x = 2\n"), original, true).first)
        // Only the first and last lines ("fun f() {" and "}") agree with the file, so the whole
        // span between those anchors is replaced.
        assertEquals("fun f() = 1\n",
            constructNewFileContent(block("fun f() {\n  something else\n  other\n}\n", "fun f() = 1\n"), original, true).first)
    }

    @Test
    fun `a near-miss SEARCH marker after a blank line is repaired`() {
        // "<<<<<< SEARCH" has one bracket too few and follows a blank line, yet it is still read
        // as a SEARCH marker.
        assertEquals("a\nB\nc\n",
            constructNewFileContent("\n<<<<<< SEARCH\nb\n=======\nB\n>>>>>>> REPLACE\n", "a\nb\nc\n", true).first)
    }

    @Test
    fun `a search that matches nothing, or a block left open, is refused`() {
        // A search with no match raises IllegalStateException, while a block with no divider or
        // REPLACE raises CustomException.
        assertFailsWith<IllegalStateException> { constructNewFileContent(block("zzz\n", "y\n"), "a\n", true) }
        assertFailsWith<CustomException> { constructNewFileContent("<<<<<<< SEARCH\na\n", "a\n", true) }
    }

    @Test
    fun `while streaming the cut last line is held back and the tail is left out`() {
        // The unterminated "B2" is not written yet, and "c", which lies after the block, is left
        // out of both halves.
        val (full, soFar) = constructNewFileContent("<<<<<<< SEARCH\nb\n=======\nB\nB2", "a\nb\nc\n", false)
        assertEquals("a\nB\n", full)
        assertEquals("a\nB\n", soFar)
    }
}
