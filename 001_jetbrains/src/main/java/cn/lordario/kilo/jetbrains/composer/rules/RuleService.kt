/*
 * Manages rule and workflow text files kept in a hidden directory under either the project root or
 * the user's home directory. Creating a file writes a localized template, then opens it in an
 * editor through a pooled thread followed by a UI-thread step. Enabled or disabled state lives in
 * application-level PropertiesComponent values as JSON maps keyed by file path strings.
 * buildRulesData lists every matching file with its state, while buildRulesAndWorkflowsSection
 * inlines the contents of files not switched off into one text block. Notifications are always
 * queued with invokeLater, so any method may be called from any thread.
 */
package cn.lordario.kilo.jetbrains.composer.rules

import cn.lordario.kilo.jetbrains.common.getMessage
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * One instance per project; the project supplies the base path for local directories and is the
 * target for notifications and editors.
 */
@Service(Service.Level.PROJECT)
class RuleService(private val project: Project) {

    companion object {
        private const val CODERIDER_DIR = ".crkilo"
        private const val RULES_SUBDIR = "rules"
        private const val WORKFLOWS_SUBDIR = "workflows"
        /**
         * The '/' in these constants is not platform-specific, because createRuleFile splits on
         * both separators before calling Paths.get.
         */
        private const val RULES_PATH = "$CODERIDER_DIR/$RULES_SUBDIR"
        private const val WORKFLOWS_PATH = "$CODERIDER_DIR/$WORKFLOWS_SUBDIR"
    }

    fun createRuleFile(filename: String, isGlobal: Boolean, ruleType: String) {
        val basePath = if (isGlobal) {
            // The working directory is used only when the user.home property is missing.
            System.getProperty("user.home") ?: System.getProperty("user.dir")
        } else {
            // Without a project base path, a local file cannot be placed, so the method warns and
            // returns without creating anything.
            project.basePath ?: run {
                notify(getMessage("rules.errors.failedToCreateRuleFile"), getMessage("rules.errors.noWorkspaceFound"), NotificationType.WARNING)
                return
            }
        }
        // Matching ignores case; only "workflow" or "workflows" selects the workflows folder, and
        // any other value, including an empty one, selects rules.
        val subdir = when (ruleType.lowercase()) {
            "workflow", "workflows" -> WORKFLOWS_PATH
            else -> RULES_PATH
        }
        // Splitting lets Paths.get join the segments with the platform separator, e.g.
        // ".crkilo/rules" becomes the segments ".crkilo" and "rules" under basePath.
        val targetDir = Paths.get(basePath, *subdir.split('/', '\\').toTypedArray())
        // This is not wrapped in a try, so an I/O failure here, such as a regular file standing in
        // the way, propagates to the caller.
        Files.createDirectories(targetDir)
        val safeName = sanitizeFilename(filename)
        val filePath = targetDir.resolve(safeName)
        // An existing file is never overwritten; the user is warned with its name and nothing is
        // written.
        if (Files.exists(filePath)) {
            notify(
                getMessage("rules.errors.failedToCreateRuleFile"),
                String.format(getMessage("rules.errors.fileAlreadyExists"), filePath.fileName.toString()),
                NotificationType.WARNING
            )
            return
        }
        // The heading uses the sanitized name, including any extension, e.g. "# notes.md".
        val base = filePath.fileName.toString()
        val contentText = if (ruleType.equals("workflow", true) || ruleType.equals("workflows", true)) {
            // The trim() after buildString drops the final line break, so the written file has no
            // trailing newline.
            buildString {
                appendLine("# $base"); appendLine()
                appendLine(getMessage("rules.templates.workflow.description")); appendLine()
                appendLine(getMessage("rules.templates.workflow.stepsHeader")); appendLine()
                appendLine("1. ${getMessage("rules.templates.workflow.step1")}")
                appendLine("2. ${getMessage("rules.templates.workflow.step2")}")
            }.trim()
        } else {
            buildString {
                appendLine("# $base"); appendLine()
                appendLine(getMessage("rules.templates.rule.description")); appendLine()
                appendLine(getMessage("rules.templates.rule.guidelinesHeader")); appendLine()
                appendLine("- ${getMessage("rules.templates.rule.guideline1")}")
                appendLine("- ${getMessage("rules.templates.rule.guideline2")}")
            }.trim()
        }
        Files.writeString(filePath, contentText, StandardCharsets.UTF_8)
        openFileInEditor(filePath)
    }

    private fun sanitizeFilename(input: String): String {
        // Any directory part is dropped, e.g. "../x/a.md" yields "a.md"; if parsing throws or
        // there is no file-name element, the raw input is used instead.
        val baseName = runCatching { Paths.get(input).fileName.toString() }.getOrDefault(input)
        // Characters not allowed in Windows file names become '_', and trailing dots and spaces
        // are stripped, e.g. "a?b. " becomes "a_b".
        var s = baseName.replace(Regex("[<>:\\\"/\\\\|?*]"), "_").trim().trimEnd('.', ' ')
        // No extension is added to other names; only a blank result gets the default name.
        if (s.isBlank()) s = "rule.md"
        val reserved = setOf("CON","PRN","AUX","NUL","COM1","COM2","COM3","COM4","COM5","COM6","COM7","COM8","COM9","LPT1","LPT2","LPT3","LPT4","LPT5","LPT6","LPT7","LPT8","LPT9")
        // Only the text before the first dot is checked, so "con.txt" and "con.old.md" both get a
        // leading underscore, e.g. "_con.txt".
        val nameNoExt = s.substringBefore('.')
        if (reserved.contains(nameNoExt.uppercase())) s = "_${s}"
        // A cut at 200 characters can remove the extension of a long name.
        if (s.length > 200) s = s.take(200)
        return s
    }

    fun toggleRule(rulePath: String, enabled: Boolean, isGlobal: Boolean) {
        // The path is stored exactly as passed in; readers find it only if their lookup key has
        // the same string form.
        val key = if (isGlobal) "globalRulesToggles" else "localRulesToggles"
        updateToggle(key, rulePath, enabled)
    }

    fun toggleWorkflow(path: String, enabled: Boolean, isGlobal: Boolean) {
        val key = if (isGlobal) "globalWorkflowToggles" else "localWorkflowToggles"
        updateToggle(key, path, enabled)
    }

    /**
     * deleteIfExists does not fail on a missing file, so the "deleted" notice appears in that case
     * too; invalid paths and I/O errors become an error notice.
     */
    fun deleteRuleFile(rulePath: String) {
        try {
            val p = Paths.get(rulePath)
            Files.deleteIfExists(p)
            notify(String.format(getMessage("rules.actions.deleted"), p.fileName.toString()), "", NotificationType.INFORMATION)
        } catch (e: Exception) {
            notify(getMessage("rules.errors.failedToDeleteRuleFile"), e.message ?: "Unknown error", NotificationType.ERROR)
        }
    }

    /**
     * All four maps are always present; when the home directory or the project base path is
     * unknown, the matching pair is empty.
     */
    fun buildRulesData(): JsonObject {
        val basePath = project.basePath
        val home = System.getProperty("user.home")
        val data = JsonObject()
        data.addProperty("type", "rulesData")
        if (home != null) {
            val globalRulesDir = Paths.get(home, CODERIDER_DIR, RULES_SUBDIR)
            val globalWorkflowsDir = Paths.get(home, CODERIDER_DIR, WORKFLOWS_SUBDIR)
            data.add("globalRules", Gson().toJsonTree(getEnabledRulesFromDirectory(globalRulesDir, "globalRulesToggles")))
            data.add("globalWorkflows", Gson().toJsonTree(getEnabledRulesFromDirectory(globalWorkflowsDir, "globalWorkflowToggles")))
        } else {
            data.add("globalRules", Gson().toJsonTree(emptyMap<String, Boolean>()))
            data.add("globalWorkflows", Gson().toJsonTree(emptyMap<String, Boolean>()))
        }
        if (basePath != null) {
            val localRulesDir = Paths.get(basePath, CODERIDER_DIR, RULES_SUBDIR)
            val localWorkflowsDir = Paths.get(basePath, CODERIDER_DIR, WORKFLOWS_SUBDIR)
            data.add("localRules", Gson().toJsonTree(getEnabledRulesFromDirectory(localRulesDir, "localRulesToggles")))
            data.add("localWorkflows", Gson().toJsonTree(getEnabledRulesFromDirectory(localWorkflowsDir, "localWorkflowToggles")))
        } else {
            data.add("localRules", Gson().toJsonTree(emptyMap<String, Boolean>()))
            data.add("localWorkflows", Gson().toJsonTree(emptyMap<String, Boolean>()))
        }
        return data
    }

    private fun updateToggle(key: String, path: String, enabled: Boolean) {
        try {
            val props = PropertiesComponent.getInstance()
            val gson = Gson()
            val json = props.getValue(key)
            // Stored non-Boolean values count as enabled. Malformed JSON yields an empty map, so
            // earlier entries under this key are lost once this write saves.
            val map: MutableMap<String, Boolean> = if (!json.isNullOrBlank()) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val raw = gson.fromJson(json, Map::class.java) as Map<*, *>?
                    raw?.mapKeys { it.key.toString() }?.mapValues { (it.value as? Boolean) ?: true }?.toMutableMap() ?: mutableMapOf()
                } catch (e: Exception) {
                    mutableMapOf()
                }
            } else mutableMapOf()
            map[path] = enabled
            props.setValue(key, gson.toJson(map))
        } catch (_: Exception) {}
    }

    /**
     * Returns each .md or .txt file directly in dir (no recursion), defaulting to enabled. Keys
     * are the path as resolved from dir, without normalization.
     */
    private fun getEnabledRulesFromDirectory(dir: Path, toggleKey: String): Map<String, Boolean> {
        val results = mutableMapOf<String, Boolean>()
        if (!Files.exists(dir)) return results
        val allowedExtensions = setOf(".md", ".txt")
        val props = PropertiesComponent.getInstance()
        val gson = Gson()
        val toggleJson = props.getValue(toggleKey)
        val toggles: Map<String, Boolean> = if (!toggleJson.isNullOrBlank()) {
            try {
                @Suppress("UNCHECKED_CAST")
                val raw = gson.fromJson(toggleJson, Map::class.java) as Map<String, Any>?
                raw?.mapKeys { it.key.toString() }?.mapValues { (it.value as? Boolean) ?: true } ?: emptyMap()
            } catch (e: Exception) {
                emptyMap()
            }
        } else emptyMap()
        try {
            // use() closes the directory stream; a listing error part-way through returns whatever
            // was collected so far.
            Files.list(dir).use { stream ->
                stream.filter { Files.isRegularFile(it) }
                    .filter { p -> val name = p.fileName.toString().lowercase(); allowedExtensions.any { name.endsWith(it) } }
                    .forEach { p ->
                        val pathStr = p.toString()
                        val isEnabled = toggles[pathStr] ?: true
                        results[pathStr] = isEnabled
                    }
            }
        } catch (_: Exception) {}
        return results
    }

    private fun openFileInEditor(filePath: Path) {
        // The synchronous VFS refresh runs on a pooled thread, and only the editor opening is sent
        // back to the UI thread.
        ApplicationManager.getApplication().executeOnPooledThread {
            try {
                val vFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(filePath)
                if (vFile != null) {
                    VfsUtil.markDirtyAndRefresh(false, false, false, vFile)
                    ApplicationManager.getApplication().invokeLater {
                        try { FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, vFile), true) } catch (_: Exception) {}
                    }
                } else {
                    // If the file cannot be found yet, a full asynchronous refresh is started
                    // instead and no editor is opened.
                    VirtualFileManager.getInstance().asyncRefresh(null)
                }
            } catch (_: Exception) {}
        }
    }

    private fun notify(title: String, content: String, type: NotificationType) {
        ApplicationManager.getApplication().invokeLater {
            NotificationGroupManager.getInstance()
                .getNotificationGroup("CodeRider-Kilo")
                .createNotification(title, content, type)
                .notify(project)
        }
    }

    fun buildRulesAndWorkflowsSection(): String {
        // With no project base path the whole section is empty, even when global rules exist.
        val basePath = project.basePath ?: return ""
        val base = basePath
        // A missing home directory becomes an empty string, which turns off both global
        // directories below.
        val home = System.getProperty("user.home") ?: ""

        val localRulesDir = Paths.get(base, CODERIDER_DIR, RULES_SUBDIR)
        val localWorkflowsDir = Paths.get(base, CODERIDER_DIR, WORKFLOWS_SUBDIR)
        val globalRulesDir = if (home.isNotBlank()) Paths.get(home, CODERIDER_DIR, RULES_SUBDIR) else null
        val globalWorkflowsDir = if (home.isNotBlank()) Paths.get(home, CODERIDER_DIR, WORKFLOWS_SUBDIR) else null

        val lt = loadToggles("localRulesToggles")
        val lwt = loadToggles("localWorkflowToggles")
        val grt = loadToggles("globalRulesToggles")
        val gwt = loadToggles("globalWorkflowToggles")

        val localRules = readDir(localRulesDir, Paths.get(base), lt)
        val localWorkflows = readDir(localWorkflowsDir, Paths.get(base), lwt)
        val globalRules = globalRulesDir?.let { readDir(it, Paths.get(home), grt) } ?: emptyList()
        val globalWorkflows = globalWorkflowsDir?.let { readDir(it, Paths.get(home), gwt) } ?: emptyList()

        // Returning "" when nothing is readable lets callers add the result without checking it.
        if (localRules.isEmpty() && localWorkflows.isEmpty() && globalRules.isEmpty() && globalWorkflows.isEmpty()) return ""

        val sb = StringBuilder()
        sb.appendLine().appendLine("====").appendLine().appendLine("PROJECT RULES & WORKFLOWS").appendLine()
        // Sections appear in a fixed order: global before local, rules before workflows. Sections
        // with no items are omitted.
        emit(sb, "Global Rules", globalRules)
        emit(sb, "Local Rules", localRules)
        emit(sb, "Global Workflows", globalWorkflows)
        emit(sb, "Local Workflows", localWorkflows)
        return sb.toString()
    }

    /**
     * Applies the same tolerant parsing as updateToggle: values that are not Boolean mean enabled,
     * and bad JSON means no toggles.
     */
    private fun loadToggles(key: String): Map<String, Boolean> {
        val props = PropertiesComponent.getInstance()
        val json = props.getValue(key)
        return if (!json.isNullOrBlank()) {
            try {
                val gson = Gson()
                @Suppress("UNCHECKED_CAST")
                val raw = gson.fromJson(json, Map::class.java) as Map<String, Any>?
                raw?.mapKeys { it.key.toString() }?.mapValues { (it.value as? Boolean) ?: true } ?: emptyMap()
            } catch (_: Exception) { emptyMap() }
        } else emptyMap()
    }

    /**
     * Builds one entry per readable, non-empty file as "relative path, newline, content". Only
     * files whose absolute normalized path is explicitly set to false are skipped. The order
     * follows Files.list, which is not sorted.
     */
    private fun readDir(dir: Path, baseForRel: Path, toggles: Map<String, Boolean>): List<String> {
        if (!Files.exists(dir)) return emptyList()
        val allowed = setOf(".md", ".txt")
        val out = mutableListOf<String>()
        try {
            Files.list(dir).use { stream ->
                stream.filter { Files.isRegularFile(it) }
                    .filter { p -> val n = p.fileName.toString().lowercase(); allowed.any { n.endsWith(it) } }
                    .forEach { p ->
                        val abs = p.toAbsolutePath().normalize().toString()
                        if (toggles.containsKey(abs) && toggles[abs] == false) return@forEach
                        // Paths are made relative to the home directory or the project root, e.g.
                        // /p/.crkilo/rules/a.md under /p becomes ".crkilo/rules/a.md".
                        val rel = baseForRel.relativize(p.toAbsolutePath().normalize()).toString()
                        // Unreadable files, such as those that are not valid UTF-8, read as "" and
                        // are then dropped like empty files.
                        val content = runCatching { Files.readString(p, StandardCharsets.UTF_8) }.getOrDefault("").trim()
                        if (content.isNotEmpty()) {
                            // Each file contributes at most 1000 characters of its trimmed
                            // content.
                            val trimmed = if (content.length > 1000) content.take(1000) else content
                            out.add("$rel\n$trimmed")
                        }
                    }
            }
        } catch (_: Exception) {}
        return out
    }

    private fun emit(sb: StringBuilder, title: String, items: List<String>) {
        if (items.isEmpty()) return
        sb.appendLine("# $title").appendLine()
        // Entries are separated by a blank line, and a blank line follows each section.
        sb.appendLine(items.joinToString("\n\n")).appendLine()
    }
}
