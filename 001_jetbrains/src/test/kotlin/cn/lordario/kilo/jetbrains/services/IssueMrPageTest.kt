package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.editor.MyVirtualFile
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import kotlin.test.Test
import kotlin.test.assertTrue

/**
 * The issue and merge-request page of the hosted page, against the stand-in GitLab's project
 * standin/demo, which is the project's git remote: open ones listed, any one read by its iid.
 */
class IssueMrPageTest {
    @Test
    fun `issue and merge request page - init, issue, diff, project, rich content`() {
        // The fixture's lambda runs `git init` before it starts. The remote is added afterwards
        // because its URL needs the server, which only exists once the fixture does.
        StandInFixture { ProcessBuilder("git", "init", "-q").directory(it).start().waitFor() }.use { f ->
            ProcessBuilder("git", "remote", "add", "origin", "${f.server.baseUrl()}/standin/demo.git")
                .directory(f.projectDir).start().waitFor()
            f.run("""agent-page {"command":"routed","page":"/issue_mr"}""")
            val init = f.await("""[agent-page] {"type":"issueMrInit"""")
            assertTrue("\"path_with_namespace\":\"standin/demo\"" in init && "Add input validation to the parser" in init, init)
            // The release-process issue, which iid 2 below still reads, is absent from the init
            // list.
            assertTrue("Reject empty input in the parser" in init && "release process" !in init, init)

            // With no projectId in the payload, the project comes from the git remote.
            f.run("""agent-page {"command":"issueMrGetIssue","requestId":"r1","payload":{"iid":2}}""")
            assertTrue("Done in docs/RELEASE.md." in f.await("""{"type":"issueMrGetIssueResponse""""))
            f.run("""agent-page {"command":"issueMrGetIssue","requestId":"r2","payload":{"projectId":"standin/demo","iid":9}}""")
            // A missing iid ends in an error reply that carries GitLab's status and message,
            // matched by the requestId.
            f.await("""{"type":"issueMrGetIssueError","requestId":"r2","message":"GitLab 404: 404 Issue Not Found"}""")
            f.run("""agent-page {"command":"issueMrGetDiff","requestId":"r3","payload":{"iid":2}}""")
            assertTrue("docs/RELEASE.md" in f.await("""{"type":"issueMrGetDiffResponse""""))
            f.run("""agent-page {"command":"issueMrOpenProject","requestId":"r4","payload":{}}""")
            // Opening the project shows up as a browser line with the project's web URL.
            f.await("[browser] ${f.server.baseUrl()}/standin/demo")

            f.run("""agent-page {"command":"command","id":"coderider-kilo.gl.showRichContent","args":[{"iid":1,"title":"Add input validation","description":"Reject empty input.","labels":["bug"]}]}""")
            // Runs queued EDT work so the rich-content editor is open before it is looked up.
            ApplicationImpl.flushEdt()
            val file = FileEditorManager.getInstance(f.ide.project).openFiles.filterIsInstance<MyVirtualFile>().single()
            val text = FileDocumentManager.getInstance().getDocument(file)!!.text
            // The file is named from the iid and title, and the labels and description go into its
            // text.
            assertTrue(file.name == "#1 Add input validation.md" && "Labels: bug" in text && "Reject empty input." in text, text)
        }
    }
}
