/*
 * Checks that the summary prompt names the main language, wraps each change in a file tag with its
 * path and change kind, and cuts long files.
 */
package cn.lordario.kilo.jetbrains.prompt

import com.intellij.openapi.vcs.changes.Change
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse

class CommitPrompterTest {
    @Test
    fun `each new, deleted and modified file goes in with its kind and lines`() {
        val prompt = CommitPrompter.generateSummaryPrompt(
            listOf(
                CommitPrompter.FileChange("/p/n.kt", Change.Type.NEW, listOf("fun n() = 1", "")),
                CommitPrompter.FileChange("/p/d.kt", Change.Type.DELETED, listOf("fun d() = 2")),
                CommitPrompter.FileChange("/p/m.kt", Change.Type.MODIFICATION, listOf("@@ -1 +1 @@", "-val m = 1", "+val m = 2")),
            ), "Kotlin"
        )
        assertContains(prompt, "mainly written in Kotlin")
        assertContains(prompt, "<file path=\"/p/n.kt\" change=\"NEW\">\nfun n() = 1\n</file>")
        assertContains(prompt, "<file path=\"/p/d.kt\" change=\"DELETED\">\nfun d() = 2\n</file>")
        assertContains(prompt, "<file path=\"/p/m.kt\" change=\"MODIFICATION\">\n@@ -1 +1 @@\n-val m = 1\n+val m = 2\n</file>")
        assertFalse("(cut)" in prompt)
        assertContains(CommitPrompter.generateSummaryPrompt(
            listOf(CommitPrompter.FileChange("big.kt", Change.Type.NEW, List(300) { "line $it" })), ""), "line 199\n(cut)\n</file>")
    }
}
