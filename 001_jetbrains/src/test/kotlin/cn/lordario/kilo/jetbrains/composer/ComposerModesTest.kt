/*
 * Checks modes, custom modes, the system prompt, API configuration profiles and rule files through
 * page chat replies, plus direct calls to isToolAllowedFromMode. All tests share one fixture and
 * project directory. The override prompt file is deleted at the end of its test, so later
 * getSystemPrompt calls build the normal prompt. Rule files created in the last test stay in
 * .crkilo.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.mode.ComposerMode
import cn.lordario.kilo.jetbrains.composer.mode.ModeProvider
import cn.lordario.kilo.jetbrains.composer.mode.isToolAllowedFromMode
import com.intellij.openapi.ide.CopyPasteManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.awt.datatransfer.DataFlavor
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Modes, custom modes and their YAML, the system prompt and API configuration profiles through
 * `page chat`.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ComposerModesTest {
    private val f = StandInFixture()
    private val p = AgentPage(f)

    @AfterAll
    fun close() = f.close()

    @Test
    fun `the system prompt is built for a mode, copied, and replaced by the project's override file`() {
        assertContains(p.reply("""{"type":"getSystemPrompt","mode":"code"}""", """"type":"systemPrompt""""), "attempt_completion")
        p.send("""{"type":"copySystemPrompt"}""")
        // The copy goes to the IDE clipboard, which is polled until it holds the built prompt's
        // "TOOL USE" text.
        p.eventually("the prompt copied") { "TOOL USE" in CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor).orEmpty() }

        // A .crkilo/system-prompt-<mode> file replaces the built prompt, and {{mode}} and
        // {{shell}} are filled in, here with "code" and "bash".
        File(f.projectDir, ".crkilo/system-prompt-code").apply { parentFile.mkdirs() }.writeText("Only answer in haiku. Mode {{mode}}, shell {{shell}}.")
        val prompt = p.reply("""{"type":"getSystemPrompt","mode":"code"}""", """"type":"systemPrompt"""")
        assertContains(prompt, "Only answer in haiku. Mode code, shell bash.")
        // The override replaces the whole prompt, so the built tool formatting section is absent.
        assertFalse("Tool Use Formatting" in prompt)
        File(f.projectDir, ".crkilo/system-prompt-code").delete()
    }

    @Test
    fun `switching modes (also by the plan-act toggle) stores the mode, and a mode's tool groups decide what it may use`() {
        // The map keeps insertion order: first a direct switch to ask, then the plan-act toggle
        // back to code through chatSettings.mode.
        val switches = mapOf("ask" to """{"type":"mode","text":"ask"}""",
            "code" to """{"type":"togglePlanActMode","chatSettings":{"mode":"code"},"chatContent":{"message":"go"}}""")
        for ((slug, message) in switches) {
            p.reply(message, """"mode":"$slug"""")
            assertEquals(slug, ComposerConfiguration.getInstance().state.mode)
            // The stored mode is checked at once, but the task's chatSettings is polled until it
            // follows.
            p.eventually("the task in $slug mode") { p.provider.composer.chatSettings?.mode == slug }
        }

        // Builds a provider from one of the built-in modes, found by slug.
        fun mode(slug: String) = ModeProvider(ComposerMode.DEFAULT_MODES.first { it.slug == slug })
        assertTrue(isToolAllowedFromMode("read_file", mode("ask")))
        assertFalse(isToolAllowedFromMode("write_to_file", mode("ask")))
        assertTrue(isToolAllowedFromMode("attempt_completion", mode("ask")))
        // Architect may write only some paths: plan.md is allowed, while a.kt throws
        // CustomException instead of returning false.
        assertTrue(isToolAllowedFromMode("write_to_file", mode("architect"), toolParams = mapOf("path" to "plan.md", "content" to "x")))
        assertFailsWith<CustomException> {
            isToolAllowedFromMode("write_to_file", mode("architect"), toolParams = mapOf("path" to "a.kt", "content" to "x"))
        }
    }

    @Test
    fun `a custom mode is created, edited, exported, deleted and imported again`() {
        val mode = """{"slug":"reviewer","name":"Reviewer","roleDefinition":"You review code.","groups":["read"],"source":"project"}"""
        p.reply("""{"type":"updateCustomMode","modeConfig":$mode}""", """"name":"Reviewer"""")
        // Sending the same slug with a new name updates the existing mode.
        p.reply("""{"type":"updateCustomMode","modeConfig":${mode.replace("\"Reviewer\"", "\"Code Reviewer\"")}}""", """"name":"Code Reviewer"""")

        val yaml = File(f.projectDir, "reviewer.yaml")
        f.run("answer ${yaml.path}")
        p.reply("""{"type":"exportMode","slug":"reviewer"}""", """"type":"exportModeResult","success":true""")
        assertContains(yaml.readText(), "slug: reviewer")

        // With checkOnly the reply is only a check and the mode stays; the second message removes
        // it and leaves customModes empty.
        p.reply("""{"type":"deleteCustomMode","slug":"reviewer","checkOnly":true}""", """"type":"deleteCustomModeCheck"""")
        p.reply("""{"type":"deleteCustomMode","slug":"reviewer"}""", """"customModes":[]""")

        // The same YAML file is given to the import, which must bring the mode back with its
        // edited name.
        f.run("answer ${yaml.path}")
        p.reply("""{"type":"importMode"}""", """"type":"importModeResult","success":true""")
        assertEquals("Code Reviewer", p.provider.modeManager.getCustomModeBySlug("reviewer")?.name)
    }

    @Test
    fun `API configuration profiles are saved, listed, loaded, renamed and deleted`() {
        val config = """"apiConfiguration":{"apiProvider":"openai","apiModelId":"m1"}"""
        p.reply("""{"type":"saveApiConfiguration","text":"first",$config}""", """"name":"first"""")
        p.reply("""{"type":"saveApiConfiguration","text":"second",$config}""", """"name":"second"""")
        assertContains(p.reply("""{"type":"getListApiConfiguration"}""", """"type":"listApiConfig""""), "second")
        p.reply("""{"type":"loadApiConfiguration","text":"first"}""", """"currentApiConfigName":"first"""")
        // Renaming moves the profile "second" to "third"; deleting "third" then leaves "first"
        // current and drops "third" from the list.
        p.reply("""{"type":"renameApiConfiguration","values":{"oldName":"second","newName":"third"},$config}""", """"name":"third"""")
        val list = p.reply("""{"type":"deleteApiConfiguration","text":"third"}""", """"currentApiConfigName":"first"""")
        assertFalse("\"third\"" in list)
    }

    @Test
    fun `rules and workflows under crkilo are created, toggled, and put in the prompt while on`() {
        p.reply("""{"type":"createRuleFile","filename":"style.md"}""", """"type":"rulesData"""")
        // The reply lists the new workflow file as enabled.
        p.reply("""{"type":"createRuleFile","filename":"release.md","ruleType":"workflow"}""", "release.md\":true")
        // The rule text is written to disk after the file is created, and the next prompt picks it
        // up.
        val rule = File(f.projectDir, ".crkilo/rules/style.md").apply { writeText("Indent with tabs.") }
        val prompt = """{"type":"getSystemPrompt","mode":"code"}"""
        // the PROJECT RULES & WORKFLOWS section lists each rule as its path, a line break, its text
        assertContains(p.reply(prompt, """"type":"systemPrompt""""), "rules/style.md\\nIndent with tabs.")
        // Turning the rule off removes its text from the next prompt.
        p.reply("""{"type":"toggleRule","rulePath":"${rule.path}","enabled":false}""", "style.md\":false")
        assertFalse("rules/style.md\\nIndent" in p.reply(prompt, """"type":"systemPrompt""""))
    }
}
