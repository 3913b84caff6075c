/*
 * Collects the IDE's diagnostics for a project, turns them into plain text, and posts information
 * notifications. For the whole project, getProblemFiles walks the content index inside a read
 * action and keeps non-binary files that the problem solver flags. getProjectProblems then asks
 * getFileHighlights for each of those files and keeps only files that have highlights, in the
 * order they were found. getProjectProblemsString and getOpenFileProblemsString format the results
 * as one bullet per highlight, with a severity label and a 1-based line number. The open-file path
 * looks only at the selected text editor and only at error severity.
 */
package cn.lordario.kilo.jetbrains.composer.service

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.problems.WolfTheProblemSolver
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Project-level service, so each project gets its own instance, and every lookup below is scoped
 * to that project.
 */
@Service(Service.Level.PROJECT)
class IdeaService(private val project: Project) {

    suspend fun getOpenFileProblems(): Pair<Editor?, List<HighlightInfo>> {
        // With no selected text editor, this returns a null editor and an empty list, which
        // getOpenFileProblemsString reports as "No Errors Detected".
        val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return Pair(null, listOf())
        // The editor is read on the caller's context; only the error highlights are read on the IO
        // dispatcher.
        return withContext(Dispatchers.IO) {
            // If the editor's document has no backing file, the problem list is empty.
            val problems = FileDocumentManager.getInstance().getFile(editor.document)?.let { getFileHighlights(it, HighlightSeverity.ERROR) } ?: emptyList()
            Pair(editor, problems)
        }
    }


    /**
     * Collect project files IDEA considers to have errors/warnings using WolfTheProblemSolver
     */
    fun getProblemFiles(): List<VirtualFile> {
        val wolf = WolfTheProblemSolver.getInstance(project)
        val fileIndex = ProjectFileIndex.getInstance(project)

        val out = mutableListOf<VirtualFile>()
        ReadAction.run<RuntimeException> {
            fileIndex.iterateContent { vf ->
                if (!vf.isDirectory
                    && fileIndex.isInContent(vf)
                    && !vf.fileType.isBinary
                    && wolf.isProblemFile(vf)
                ) out.add(vf)
                // Returning true keeps the iteration going over every content file; returning
                // false would stop it at the current file.
                true
            }
        }
        return out
    }


    /**
     * Highlights of a file at or above the given severity
     */
    suspend fun getFileHighlights(
        vFile: VirtualFile,
        minSeverity: HighlightSeverity = HighlightSeverity.WARNING
    ): List<HighlightInfo> = constrainedReadAction(ReadConstraint.withDocumentsCommitted(project)) {
        // A file with no PSI, or a PSI file with no document, yields an empty list instead of
        // failing.
        val file = PsiManager.getInstance(project).findFile(vFile) ?: return@constrainedReadAction emptyList()
        val doc = PsiDocumentManager.getInstance(project).getDocument(file) ?: return@constrainedReadAction emptyList()
        // The read runs only once pending document edits are committed, so the PSI and highlights
        // match the current text before the full range 0..textLength is scanned.

        val out = mutableListOf<HighlightInfo>()
        // The processor returns true for each highlight, so it collects all highlights in the
        // whole range at or above minSeverity.
        DaemonCodeAnalyzerEx.processHighlights(doc, project, minSeverity, 0, doc.textLength) { hi ->
            out.add(hi); true
        }
        out
    }


    // project-wide: set of current problem files -> highlights
    suspend fun getProjectProblems(minSeverity: HighlightSeverity = HighlightSeverity.WARNING): Map<VirtualFile, List<HighlightInfo>> {
        val result = linkedMapOf<VirtualFile, List<HighlightInfo>>()
        for (vf in getProblemFiles()) {
            val infos = getFileHighlights(vf, minSeverity)
            // Files the problem solver flags but that have no highlight at minSeverity are left
            // out, so the map can be smaller than getProblemFiles.
            if (infos.isNotEmpty()) result[vf] = infos
        }
        return result
    }


    // text export of current problems
    suspend fun getProjectProblemsString(): String {
        val problems = getProjectProblems()
        // If no file has highlights, the result is this fixed text instead of an empty string.
        if (problems.isEmpty()) return "No Problems Detected"
        val fdm = FileDocumentManager.getInstance()
        return problems.entries.joinToString("\n\n") { (file, highlights) ->
            val document = fdm.getDocument(file)
            "File: ${file.path}\n" + highlights.joinToString("\n") { hi ->
                val severityStr = when (hi.severity) {
                    HighlightSeverity.ERROR -> "Error"
                    HighlightSeverity.WARNING -> "Warning"
                    HighlightSeverity.WEAK_WARNING -> "Hint"
                    else -> "Diagnostic"
                }
                val (line, col) = if (document != null) {
                    val line0 = document.getLineNumber(hi.startOffset).coerceAtLeast(0)
                    val col0 = hi.startOffset - document.getLineStartOffset(line0)
                    Pair(line0 + 1, col0 + 1)
                } else Pair(null, null)
                val loc = when {
                    line != null && col != null -> "Line $line, Col $col: "
                    line != null -> "Line $line: "
                    else -> ""
                }
                // A missing description becomes empty, so the bracket holds only the severity, as
                // in "[Warning]". Otherwise the description comes first, as in "[msg Error]".
                val msg = hi.description.orEmpty()
                "- [${if (msg.isNotEmpty()) "$msg " else ""}$severityStr] $loc${hi.text}"
            }
        }
    }

    suspend fun getOpenFileProblemsString(): String {
        val (editor, problems) = getOpenFileProblems()
        return if (editor != null && problems.isNotEmpty()) {
            val document = editor.document
            "${editor.virtualFile.path}\n" + problems.joinToString("\n") { highlight ->
                val problemTypeStr = when (highlight.severity) {
                    HighlightSeverity.ERROR -> "Error"
                    HighlightSeverity.WARNING -> "Warning"
                    HighlightSeverity.WEAK_WARNING -> "Hint"
                    else -> "Diagnostic"
                }
                // This format reports only the 1-based line, with no column, unlike the
                // project-wide text.
                val line = document.getLineNumber(highlight.startOffset) + 1
                "- [${highlight.description?.let { "$it " } ?: ""}${problemTypeStr}] Line $line: ${highlight.text}"
            }
        } else {
            "No Errors Detected"
        }
    }


    /**
     * Posts an information notification in the "Composer" group to this project, with any given
     * actions attached to it.
     */
    fun showInformationMessage(message: String, action: List<AnAction> = listOf()) {
        val notificationGroup = com.intellij.notification.NotificationGroupManager.getInstance()
            .getNotificationGroup("Composer")
        val notification = notificationGroup.createNotification(
            message,
            com.intellij.notification.NotificationType.INFORMATION
        ).addActions(action)
        notification.notify(project)
    }
}
