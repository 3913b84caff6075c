/*
 * Drives the settings web page by sending page messages as JSON through the fixture. It then
 * awaits the JSON and notifications the plugin posts back, each search starting from a mark taken
 * before the step. The init opens one settings editor with memory enabled and sends "mounted". The
 * tests cover routing, rule files, server rule templates, knowledge bases, memories and the
 * personal rule. They check results on disk, in CockpitConfiguration and UserMemoryStorage, and on
 * the fixture's server.
 */
package cn.lordario.kilo.jetbrains.editor.settings

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.prompts.MemoryInfo
import cn.lordario.kilo.jetbrains.composer.prompts.RULE_LIMIT
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.UserMemoryStorage
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.ui.jcef.JBCefBrowserBase
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The settings page, played through the launcher's `page settings <json>` against the
 * stand-in backend. One page is opened for the class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SettingsPageTest {
    private val f = StandInFixture()
    /**
     * Rule files are created here, each with a suffix chosen by its ruleActiveType.
     */
    private val rules = File(f.projectDir, ".coderider/rules")

    init {
        // Set before the page is opened.
        CockpitConfiguration.getInstance().state.memoryOpen = true
        SettingsEditorProvider.openSettingsWithNavigation(f.ide.project, mapOf("customAgent" to "true"))
        // Runs the queued EDT work, so the browser exists before it is looked up by name.
        ApplicationImpl.flushEdt()
        // The stand-in names this page after its URL's host, then its route (modelConfig); until it
        // names it "settings" itself, the newest browser (this page) is named here.
        if (JBCefBrowserBase.findPage("settings") == null) JBCefBrowserBase.getLiveBrowsers().last().setPageName("settings")
        // Sent only after the page has its name, so its replies are printed under "settings".
        page("""{"command":"mounted"}""")
    }

    @AfterAll
    fun close() = f.close()

    private fun page(json: String) = f.run("page settings $json")

    /**
     * The index of the next printed line; passing it to await skips output from earlier steps.
     */
    private fun mark() = f.lines.size

    /**
     * Checks every 20 ms for up to 10 seconds; it is used where a result shows on disk or in state
     * rather than in printed lines.
     */
    private fun eventually(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("never: $what")
            Thread.sleep(20)
        }
    }

    private fun opened(name: String) = FileEditorManager.getInstance(f.ide.project).openFiles.any { it.name == name }

    @Test
    fun `the page opens once, routes to the model config with its query and answers routed`() {
        f.await("""[page settings] {"type":"route","page":"/modelConfig?customAgent\u003dtrue"}""")
        val from = mark()
        // Answering "routed" makes the plugin post the login status, the RAG config and the list
        // of rule files.
        page("""{"command":"routed","page":"/modelConfig"}""")
        f.await("""[page settings] {"status":{"isLogin":true""", from)
        f.await(""""type":"ragConfig"""", from)
        f.await("""[page settings] {"type":"rulesFiles"""", from)

        val again = mark()
        // Opening again with another query reroutes the same page, and exactly one
        // SettingsVirtualFile stays open.
        SettingsEditorProvider.openSettingsWithNavigation(f.ide.project, mapOf("modelVersion" to "4.5"))
        f.await("""[page settings] {"type":"route","page":"/modelConfig?modelVersion\u003d4.5"}""", again)
        assertEquals(1, FileEditorManager.getInstance(f.ide.project).openFiles.count { it is SettingsVirtualFile })
    }

    @Test
    fun `rule files are named per type, listed, opened, renamed and deleted`() {
        // Types 0 to 3 map to the suffixes _auto, _chat, _loom and _manual, as the names below
        // show.
        for (type in 0..3) page("""{"command":"ruleChange","config":{"type":"add","ruleName":"r$type","ruleActiveType":$type}}""")
        val names = listOf("r0_auto.md", "r1_chat.md", "r2_loom.md", "r3_manual.md")
        eventually("four rule files") { names.all { File(rules, it).isFile } }
        // A new rule file starts with a heading that holds its own file name.
        assertTrue(File(rules, "r0_auto.md").readText().startsWith("# r0_auto.md"))
        eventually("opened in editors") { names.all { opened(it) } }
        f.await(""""ruleName":"r3","ruleActiveType":3""")

        val from = mark()
        // The edit moves r1 into a subfolder and changes its type to 3, so the file becomes
        // sub/moved_manual.md and r1_chat.md is gone.
        page("""{"command":"ruleChange","config":{"type":"edit","oldRuleName":"r1","oldRuleActiveType":1,"ruleName":"sub/moved","ruleActiveType":3}}""")
        eventually("renamed") { File(rules, "sub/moved_manual.md").isFile && !File(rules, "r1_chat.md").exists() }
        f.await(""""ruleName":"sub/moved","ruleActiveType":3""", from)
        // Adding r0 again is refused because r0_auto.md already exists.
        page("""{"command":"ruleChange","config":{"type":"add","ruleName":"r0","ruleActiveType":0}}""")
        f.await("[notification] " + getMessage("rules.errors.fileAlreadyExists", "r0_auto.md"), from)
        page("""{"command":"openRuleFile","config":{"ruleName":"sub/moved"}}""")
        f.await("[notification] " + getMessage("rules.open.file.hint.settings.exit"), from)
        // A name that climbs out of the rules folder is reported as not found.
        page("""{"command":"openRuleFile","config":{"ruleName":"../escape","ruleActiveType":0}}""")
        f.await("[notification] " + getMessage("rules.open.file.not.found", "../escape"), from)

        // The delete notification names the full file name, r2_loom.md.
        page("""{"command":"ruleChange","config":{"type":"delete","ruleName":"r2","ruleActiveType":2}}""")
        f.await("[notification] " + getMessage("rules.actions.deleted", "r2_loom.md"), from)
        assertFalse(File(rules, "r2_loom.md").exists())
    }

    @Test
    fun `server rules are listed and downloaded, and a name conflict is overwritten or renamed`() {
        val from = mark()
        // The list includes ep-1 named java-conventions. Fetching ep-2 returns its text, and an
        // unknown id leads to a failure notification.
        page("""{"command":"getRuleEpList","requestId":"l1"}""")
        f.await("""{"type":"getRuleEpListResponse","payload":[{"id":"ep-1","name":"java-conventions"""", from)
        page("""{"command":"getRuleEp","payload":"ep-2","requestId":"l2"}""")
        f.await("# Commit messages", from)
        page("""{"command":"getRuleEp","payload":"nope","requestId":"l3"}""")
        f.await("[notification] " + getMessage("rules.download.failed", "nope"), from)

        val java = File(rules, "java_auto.md")
        // With an id, the template is fetched from the server and saved as java_auto.md.
        page("""{"command":"downloadRuleTemplate","config":{"id":"ep-1","ruleName":"java","ruleActiveType":0}}""")
        eventually("downloaded") { java.isFile && java.readText().startsWith("# Java conventions") }
        // Without an id, the given content is used; since the file exists, the page is asked to
        // settle a conflict, with the name sent without ".md".
        page("""{"command":"downloadRuleTemplate","config":{"ruleName":"java","ruleContent":"v2","ruleActiveType":0}}""")
        f.await(""""type":"ruleFileConflict","config":{"ruleName":"java_auto","ruleContent":"v2"""", from)

        // Overwrite replaces the file's content with v2.
        page("""{"command":"ruleFileConflictResponse","config":{"action":"overwrite","ruleName":"java_auto","ruleContent":"v2"}}""")
        f.await("[notification] " + getMessage("rules.download.overwrite.success", "java_auto.md"), from)
        assertEquals("v2", java.readText())
        val clash = mark()
        // Renaming to the same name is refused, and the conflict is asked again.
        page("""{"command":"ruleFileConflictResponse","config":{"action":"rename","ruleName":"java_auto","ruleContent":"v3","newRuleName":"java_auto"}}""")
        f.await("[notification] " + getMessage("rules.download.file.exists", "java_auto.md"), clash)
        f.await(""""type":"ruleFileConflict"""", clash)
        // A fresh name writes a copy with v3 and leaves java_auto.md at v2.
        page("""{"command":"ruleFileConflictResponse","config":{"action":"rename","ruleName":"java_auto","ruleContent":"v3","newRuleName":"java2_auto"}}""")
        eventually("renamed copy") { File(rules, "java2_auto.md").let { it.isFile && it.readText() == "v3" } }
        assertEquals("v2", java.readText())
    }

    @Test
    fun `knowledge bases are created, renamed, cancelled, selected and deleted on the server`() {
        val from = mark()
        // After the create, getRagStatus refreshes rags, and the new base's kbProjectId is found
        // there by its path.
        page("""{"command":"postCreateRag","payload":{"name":"Team docs","path":"team/docs"},"requestId":"k1"}""")
        f.await("""{"type":"postCreateRagResponse","payload":{"success":true},"requestId":"k1"}""", from)
        page("""{"command":"getRagStatus","requestId":"k2"}""")
        f.await("getRagStatusResponse", from)
        val id = CockpitConfiguration.getInstance().rags.first { it.path == "team/docs" }.kbProjectId!!

        page("""{"command":"postRename","payload":{"kb_project_id":"$id","name":"Renamed"},"requestId":"k3"}""")
        f.await("""{"type":"postRenameResponse","payload":{"success":true}""", from)
        // The cancel gets no reply, so its effect is checked below through the status.
        page("""{"command":"postCancelRag","payload":{"kb_project_id":"$id"}}""")
        page("""{"command":"postUpdateRag","payload":{"kb_project_id":"kb-1"},"requestId":"k4"}""")
        f.await("""{"type":"postUpdateRagResponse","payload":{"success":true}""", from)
        eventually("cancelled") {
            // Each check asks for the status again and waits 200 ms before reading rags.
            page("""{"command":"getRagStatus","requestId":"k5"}""")
            Thread.sleep(200)
            CockpitConfiguration.getInstance().rags.any { it.kbProjectId == id && it.name == "Renamed" && it.status == "terminated" }
        }

        // Both selected bases are stored in selectedRags.
        page("""{"command":"updateUserRAGConfig","config":{"availableKnowledgeBases":[{"kb_project_id":"$id","path":"team/docs"},{"kb_project_id":"kb-1"}]}}""")
        eventually("selected") { CockpitConfiguration.getInstance().selectedRags?.size == 2 }
        // Deleting a base also removes it from the selection, which leaves kb-1.
        page("""{"command":"postDeleteRag","payload":{"kb_project_id":"$id"},"requestId":"k6"}""")
        f.await("""{"type":"postDeleteRagResponse","payload":{"success":true},"requestId":"k6"}""", from)
        assertEquals(listOf("kb-1"), CockpitConfiguration.getInstance().selectedRags?.map { it.kbProjectId })
        // A second delete of the same id reports success false.
        page("""{"command":"postDeleteRag","payload":{"kb_project_id":"$id"},"requestId":"k7"}""")
        f.await("""{"type":"postDeleteRagResponse","payload":{"success":false},"requestId":"k7"}""", from)
    }

    @Test
    fun `memories are edited, pushed to the backend and pulled back by category`() {
        val from = mark()
        // memory_chat_mode 1 and memory_loom_mode 0 come back as chat true and loom false in the
        // pulled MemoryInfo.
        page("""{"command":"postUserMemory","category":"user_info_config","memory":{"content":"Ada writes Kotlin","memory_loom_mode":0,"memory_chat_mode":1}}""")
        f.await("[page settings] " + """{"type":"info","message":"${getMessage("memory.setting.card.update.success")}"}""", from)
        // A project_overview memory is written to .coderider/memory/overview.md.
        page("""{"command":"postUserMemory","category":"project_overview","memory":{"content":"# Overview","memory_loom_mode":0,"memory_chat_mode":1}}""")
        eventually("overview file") { File(f.projectDir, ".coderider/memory/overview.md").let { it.isFile && it.readText() == "# Overview" } }
        page("""{"command":"syncMemoryToCloud"}""")
        f.await(getMessage("memory.setting.card.push.success"), from)

        val storage = UserMemoryStorage.getInstance()
        // The local memories are emptied, so what is checked afterwards can only come from the
        // pull.
        storage.putMemories(ConcurrentHashMap(), chat = true, loom = true)
        val pulled = mark()
        page("""{"command":"syncMemoryFromCloud"}""")
        f.await(getMessage("memory.setting.card.pull.success"), pulled)
        assertEquals(MemoryInfo("user_info_config", "Ada writes Kotlin", "", chat = true, loom = false), storage.getMemory("user_info_config"))
        assertFalse(storage.getUserMemoryState().loom)
        val listed = f.await(""""type":"userMemories"""", pulled)
        // The posted list holds both memories and also the user_other_preference category.
        assertTrue("\"content\":\"Ada writes Kotlin\"" in listed && "\"content\":\"# Overview\"" in listed && "user_other_preference" in listed)
    }

    @Test
    fun `the personal rule is refused past RULE_LIMIT, else stored and sent`() {
        val from = mark()
        // One character over RULE_LIMIT is refused, and the server's personal rule stays empty.
        page("""{"command":"updateUserRule","config":{"userRule":"${"x".repeat(RULE_LIMIT + 1)}"}}""")
        f.await("[notification] " + getMessage("rules.user.update.too_long"), from)
        assertEquals("", f.server.personalRule())
        // Exactly RULE_LIMIT characters are accepted, and the rule is kept both on the server and
        // under "UserRule" in PropertiesComponent.
        page("""{"command":"updateUserRule","config":{"userRule":"${"y".repeat(RULE_LIMIT)}"}}""")
        f.await("[notification] " + getMessage("rules.user.update.success"), from)
        assertEquals("y".repeat(RULE_LIMIT), f.server.personalRule())
        assertEquals("y".repeat(RULE_LIMIT), PropertiesComponent.getInstance().getValue("UserRule"))
    }
}
