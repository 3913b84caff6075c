/*
 * Editor action that asks the model for inline docstrings on the selected code and streams the
 * result as a diff with lenses. actionPerformed gathers the editor, project, selection and
 * language and hands off to handleGenerateDocstrings. That method records usage, builds a handler
 * through generateDiffStreamHandler, registers it with EditInlineStreamService and starts
 * streaming a formatted prompt. update hides the action while login is needed and disables it for
 * read-only cases.
 */
package cn.lordario.kilo.jetbrains.edit.action

import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.common.getPrompt
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.edit.EditInlineStreamService
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.services.TrackService
import cn.lordario.kilo.jetbrains.services.context.getLanguageFromPath

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/**
 * AI行间评论
 */
class DocstringsAction : AnAction("CodeRider-Kilo：${getMessage("quick.command.docstrings")}") {
    /**
     * Exits silently if there is no editor, project, selected text, or language for the file path.
     */
    override fun actionPerformed(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val project = e.project ?: return
        val selectedText = editor.selectionModel.selectedText ?: return

        val path = editor.virtualFile.path
        val language = getLanguageFromPath(path) ?: return

        handleGenerateDocstrings(editor, project, path, language, selectedText)
    }

    override fun update(e: AnActionEvent) {
        val presentation = e.presentation
        val configuration = CockpitConfiguration.getInstance()

        // Compared with true so that a null result counts as logged in and leaves the action
        // visible.
        if (configuration.needLogin() == true) {
            presentation.isEnabledAndVisible = false
        } else {
            presentation.isEnabledAndVisible = true
        }
        // Applied after the visibility choice, so the action ends up enabled only when visible and
        // isReadOnly reports false.
        e.presentation.isEnabled = e.presentation.isEnabled && !isReadOnly(e)
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // update runs on a background thread, so it must not touch UI-thread-only state.
        return ActionUpdateThread.BGT
    }

    private fun handleGenerateDocstrings(
        editor: Editor,
        project: Project,
        path: String,
        language: String,
        selectedText: String
    ) {
        TrackService.commandUsage(command = CoderiderTrackClient.CommandType.generate_docstrings)

        val startOffset = editor.selectionModel.selectionStart

        // Line of the selection start; a value of 0 makes buildRange collapse the lens range to
        // 0..0.
        val targetStartLine = editor.offsetToLogicalPosition(startOffset).line
        val diffStreamHandler =
            generateDiffStreamHandler(
                editor,
                project,
                targetStartLine = targetStartLine
            )
        // The handler is registered before streaming starts, so the service already tracks it when
        // the stream begins.
        project.service<EditInlineStreamService>().register(diffStreamHandler, editor)
        val prompt =
            getPrompt("prompt.generate.docstrings").format(language, selectedText)
        diffStreamHandler.streamDiffLinesToEditor(prompt, true, false)
    }
}
