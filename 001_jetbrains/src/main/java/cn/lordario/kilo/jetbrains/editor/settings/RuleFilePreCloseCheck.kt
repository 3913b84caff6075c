/*
 * A project-level listener runs just before an editor tab closes. isRuleFile filters the file by
 * its folder and its suffix. Only then is the IDE's cached document for that file written to disk,
 * and only when it holds edits not yet saved.
 */
package cn.lordario.kilo.jetbrains.editor.settings

import cn.lordario.kilo.jetbrains.composer.prompts.RULE_TYPE_TO_FILE

import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

import java.nio.file.Path

/**
 * Before a project rule file (<project>/.coderider/rules/<name>_<type>.md, as RulesManager writes
 * them) closes, its unsaved changes are saved, so the rule in use is the one last edited.
 */
@Service(Service.Level.PROJECT)
class RuleFilePreCloseCheck(private val project: Project) : FileEditorManagerListener.Before {

    override fun beforeFileClosed(source: FileEditorManager, file: VirtualFile) {
        if (!isRuleFile(file)) return
        val documentManager = FileDocumentManager.getInstance()
        // A file with no cached document has no text held in memory, so there is nothing to save.
        val document = documentManager.getCachedDocument(file) ?: return
        if (documentManager.isDocumentUnsaved(document)) {
            documentManager.saveDocument(document)
        }
    }

    private fun isRuleFile(file: VirtualFile): Boolean {
        // A project without a base path has no rules folder, so no file counts as a rule file.
        val basePath = project.basePath ?: return false
        // Both paths are made absolute and normalized before startsWith. startsWith compares whole
        // path components, so a sibling folder such as rules2 does not match.
        val rulesRoot = Path.of(basePath, ".coderider", "rules").toAbsolutePath().normalize()
        val path = Path.of(file.path).toAbsolutePath().normalize()
        // The name must also end in _<value>.md for some value of RULE_TYPE_TO_FILE, so plain
        // notes kept in the rules folder are not saved here.
        return path.startsWith(rulesRoot) && RULE_TYPE_TO_FILE.values.any { file.name.endsWith("_$it.md") }
    }
}
