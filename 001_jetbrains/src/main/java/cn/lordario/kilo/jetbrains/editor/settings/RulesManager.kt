package cn.lordario.kilo.jetbrains.editor.settings

import cn.lordario.kilo.jetbrains.client.coderiderClient
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.prompts.RULE_TYPE_TO_FILE
import cn.lordario.kilo.jetbrains.utils.sendToWebview
import cn.lordario.kilo.jetbrains.utils.showErrorBalloon
import cn.lordario.kilo.jetbrains.utils.showInfoBalloon

import com.google.gson.JsonObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.ui.jcef.JBCefBrowser

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * The project rule files of the settings page: <project>/.coderider/rules/<name>_<type>.md, where
 * <type> is RULE_TYPE_TO_FILE of the rule's active type and <name> may hold sub folders. The page
 * names a rule by ruleName and ruleActiveType; the list it shows comes from sendRulesFiles.
 */
class RulesManager(val project: Project, val browser: JBCefBrowser) {
    private val logger = Logger.getInstance(RulesManager::class.java)

    /**
     * <basePath>/.coderider/rules, created on first use. Throws when the project has no base path.
     */
    val rulesRoot: Path
        get() {
            val root = Path.of(project.basePath ?: throw IllegalStateException("No project"), ".coderider", "rules")
            if (!Files.exists(root)) Files.createDirectories(root)
            return root
        }

    /**
     * Posts {type:"rulesFiles", rules:[{ruleName, ruleActiveType, rulePath}]}, sorted by name. A
     * file whose name has no type suffix is not a rule here and is left out.
     */
    fun sendRulesFiles() {
        val root = rulesRoot
        val suffixes = RULE_TYPE_TO_FILE.entries.associate { "_${it.value}.md" to it.key }
        val rules = Files.walk(root).use { stream ->
            stream.filter { it.isRegularFile() }.toList().mapNotNull { file ->
                val relative = root.relativize(file).toString().replace("\\", "/")
                val suffix = suffixes.keys.firstOrNull { relative.endsWith(it) } ?: return@mapNotNull null
                mapOf(
                    "ruleName" to relative.removeSuffix(suffix),
                    "ruleActiveType" to suffixes[suffix],
                    "rulePath" to file.toString().replace("\\", "/"),
                )
            }
        }.sortedBy { (it["ruleName"] as String).lowercase() }
        sendToWebview(mapOf("type" to "rulesFiles", "rules" to rules), browser)
    }

    /**
     * Creates the rule file, with ruleContent or else the rule template, and opens it. An existing
     * file is left as it is.
     */
    fun addRule(cfg: JsonObject) {
        val file = ruleFile(cfg.str("ruleName"), cfg.type("ruleActiveType")) ?: return
        if (Files.exists(file)) {
            showErrorBalloon(browser, String.format(getMessage("rules.errors.fileAlreadyExists"), file.name))
            return
        }
        try {
            Files.createDirectories(file.parent)
            Files.writeString(file, cfg.str("ruleContent") ?: template(file.name), StandardCharsets.UTF_8)
            tryOpenFile(file)
        } catch (e: Exception) {
            logger.warn("Failed to create rule file $file", e)
            showErrorBalloon(browser, getMessage("rules.errors.failedToCreateRuleFile"))
        }
    }

    /**
     * Renames the rule from oldRuleName/oldRuleActiveType (each defaults to the new value) to
     * ruleName/ruleActiveType, then writes ruleContent when given.
     */
    fun editRule(cfg: JsonObject) {
        val target = ruleFile(cfg.str("ruleName"), cfg.type("ruleActiveType")) ?: return
        val source = ruleFile(
            cfg.str("oldRuleName") ?: cfg.str("ruleName"),
            cfg.type("oldRuleActiveType") ?: cfg.type("ruleActiveType")
        ) ?: return
        if (!Files.exists(source)) {
            showErrorBalloon(browser, String.format(getMessage("rules.open.file.not.found"), cfg.str("oldRuleName") ?: cfg.str("ruleName")))
            return
        }
        if (source != target && Files.exists(target)) {
            showErrorBalloon(browser, String.format(getMessage("rules.errors.fileAlreadyExists"), target.name))
            return
        }
        if (source != target) {
            Files.createDirectories(target.parent)
            Files.move(source, target)
        }
        cfg.str("ruleContent")?.let { Files.writeString(target, it, StandardCharsets.UTF_8) }
    }

    fun deleteRule(cfg: JsonObject) {
        val file = ruleFile(cfg.str("ruleName"), cfg.type("ruleActiveType")) ?: return
        try {
            if (Files.deleteIfExists(file)) {
                showInfoBalloon(browser, String.format(getMessage("rules.actions.deleted"), file.name))
            } else {
                showErrorBalloon(browser, String.format(getMessage("rules.open.file.not.found"), cfg.str("ruleName")))
            }
        } catch (e: Exception) {
            logger.warn("Failed to delete rule file $file", e)
            showErrorBalloon(browser, getMessage("rules.errors.failedToDeleteRuleFile"))
        }
    }

    /**
     * Opens the file in an editor tab; does nothing if the file cannot be found.
     */
    fun tryOpenFile(path: Path) {
        ApplicationManager.getApplication().invokeLater {
            val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)
            if (file == null) {
                logger.warn("Rule file not found: $path")
                return@invokeLater
            }
            FileEditorManager.getInstance(project).openFile(file, true)
        }
    }

    /**
     * Saves a rule of the server (config: ruleName, ruleContent or the rule's id, rulePath,
     * ruleActiveType) as <rulePath>/<ruleName>_<type>.md and opens it. If that file exists the page
     * gets {type:"ruleFileConflict", config} and answers with ruleFileConflictResponse, whose
     * ruleName is then the whole file name without ".md".
     */
    fun downloadRuleTemplate(config: JsonObject) {
        val ruleName = config.str("ruleName") ?: config.str("name")
        try {
            if (ruleName.isNullOrBlank()) throw IllegalArgumentException("No rule name")
            val type = config.type("ruleActiveType")
            val suffix = type?.let { RULE_TYPE_TO_FILE[it] }
            val baseName = if (suffix == null || ruleName.endsWith("_$suffix")) ruleName else "${ruleName}_$suffix"
            val content = config.str("ruleContent")
                ?: config.str("id")?.let { id -> (coderiderClient.getRuleEp(id) as? JsonObject)?.str("content") }
                ?: throw IllegalArgumentException("No content for rule $ruleName")
            val rulePath = config.str("rulePath") ?: ""
            val root = rulesRoot.toAbsolutePath().normalize()
            val file = root.resolve(rulePath).resolve("$baseName.md").normalize()
            if (!file.startsWith(root)) throw IllegalArgumentException("Invalid rule path: $rulePath/$baseName")
            if (Files.exists(file)) {
                val conflict = mapOf(
                    "type" to "ruleFileConflict",
                    "config" to mapOf(
                        "ruleName" to baseName,
                        "ruleContent" to content,
                        "rulePath" to rulePath,
                        "existingFileName" to file.name,
                        "ruleActiveType" to (type?.toString() ?: ""),
                    )
                )
                sendToWebview(conflict, browser)
                return
            }
            Files.createDirectories(file.parent)
            Files.writeString(file, content, StandardCharsets.UTF_8)
            showInfoBalloon(browser, String.format(getMessage("rules.download..success"), file.name))
            tryOpenFile(file)
            sendRulesFiles()
            ApplicationManager.getApplication().invokeLater {
                VirtualFileManager.getInstance().syncRefresh()
            }
        } catch (e: Exception) {
            logger.warn("Failed to download rule $ruleName", e)
            showErrorBalloon(browser, String.format(getMessage("rules.download.process.failed"), e.message ?: "Unknown error"))
        }
    }

    /**
     * <rulesRoot>/<name>_<RULE_TYPE_TO_FILE[type]>.md, or null (with an error balloon) when the name
     * is missing, the type unknown or the path would leave the rules folder.
     */
    private fun ruleFile(name: String?, type: Int?): Path? {
        val suffix = RULE_TYPE_TO_FILE[type ?: 3]
        val root = rulesRoot.toAbsolutePath().normalize()
        val file = if (name.isNullOrBlank() || suffix == null) null else root.resolve("${name}_$suffix.md").normalize()
        if (file == null || !file.startsWith(root)) {
            showErrorBalloon(browser, String.format(getMessage("rules.open.file.not.found"), name ?: ""))
            return null
        }
        return file
    }

    private fun template(fileName: String): String = buildString {
        appendLine("# $fileName"); appendLine()
        appendLine(getMessage("rules.templates.rule.description")); appendLine()
        appendLine(getMessage("rules.templates.rule.guidelinesHeader")); appendLine()
        appendLine("- ${getMessage("rules.templates.rule.guideline1")}")
        appendLine("- ${getMessage("rules.templates.rule.guideline2")}")
    }.trim()

    private fun JsonObject.str(key: String): String? = this[key]?.takeUnless { it.isJsonNull }?.asString

    /**
     * The page may send the type as a number or a numeric string.
     */
    private fun JsonObject.type(key: String): Int? = runCatching { this[key]?.takeUnless { it.isJsonNull }?.asInt }.getOrNull()
}
