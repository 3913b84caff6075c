/*
 * Generates a commit message with the default chat model from the changes picked in the commit
 * dialog and writes it into the commit message field. actionPerformed moves the work to a pooled
 * thread, where it looks up the message control and collects file changes. It uses the included
 * changes plus the included unversioned files, or falls back to every change in the project. Each
 * change becomes a path, a change type and a list of lines, and these are folded into one user
 * prompt. The callbacks then write every partial or final reply back into the field on the UI
 * thread. An error or a sensitive-content signal clears the field.
 */
package cn.lordario.kilo.jetbrains.actions

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.prompt.CommitPrompter
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.services.GenerationCallbacks
import cn.lordario.kilo.jetbrains.services.TrackService
import cn.lordario.kilo.jetbrains.utils.ChatParameters
import cn.lordario.kilo.jetbrains.utils.getGitDiff

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.vcs.commit.AbstractCommitWorkflowHandler

import org.apache.commons.collections4.CollectionUtils

class GenerateCommitMessageAction : DumbAwareAction() {
    override fun update(e: AnActionEvent) {
        // The action is shown and enabled only while no login is required.
        e.presentation.isEnabledAndVisible = !CockpitConfiguration.getInstance().needLogin()
    }

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        // A project with no detected language passes an empty string to the prompt builder.
        val lang = project.getProjectLanguage() ?: ""
        ApplicationManager.getApplication().executeOnPooledThread {
            val commitMessage = getCommitMessage(event)
            val fileChanges = getSelectedFileChanges(project, event)
            // Nothing is sent when the action runs outside a commit message control or when no
            // change is found.
            if (commitMessage != null && fileChanges.isNotEmpty()) {
                val callbacks = createGenerationCallbacks(commitMessage)
                val client = ChatHandler.getLLMClient()
                val defaultModel = ModelsConfiguration.getInstance().getDefaultLoomModel()
                // Usage is recorded under the default model's key before the request is sent.
                TrackService.commandUsage(defaultModel.key, CoderiderTrackClient.CommandType.commit_message)
                ChatParameters(
                    mutableListOf(
                        Message(Role.user, CommitPrompter.generateSummaryPrompt(fileChanges, lang))
                    ), modelId = defaultModel.id
                ).let { client.chat(it, callbacks) }
            }
        }
    }

    /**
     * Fallback source: every change the change list manager knows, whatever is ticked in the
     * dialog.
     */
    private fun fileChanges(project: Project): List<CommitPrompter.FileChange> {
        val changeListManager = ChangeListManager.getInstance(project)
        return changeListManager.allChanges.map { generateFileChange(project, it) }
    }

    private fun getSelectedFileChanges(project: Project, event: AnActionEvent): List<CommitPrompter.FileChange> {
        // Without a commit workflow handler in the context, for example outside the commit UI, all
        // project changes are used.
        val workflowHandler = event.dataContext.getData(VcsDataKeys.COMMIT_WORKFLOW_HANDLER)
            ?: return fileChanges(project)
        var changeList = mutableListOf<Change>()
        if (workflowHandler is AbstractCommitWorkflowHandler<*, *>) {
            val includedChanges = workflowHandler.ui.getIncludedChanges()
            if (CollectionUtils.isNotEmpty(includedChanges)) {
                changeList.addAll(includedChanges)
            }
            val filePaths = workflowHandler.ui.getIncludedUnversionedFiles()
            // Unversioned files are treated as newly added changes
            filePaths.forEach {
                // A change with no before revision is typed NEW, so an unversioned file's whole
                // current content goes into the prompt.
                val change = Change(null, CurrentContentRevision(it))
                changeList.add(change)
            }
            // If nothing is ticked, the prompt covers all project changes rather than an empty
            // set.
            if (changeList.isEmpty()){
                return fileChanges(project)
            }
            return changeList.map { generateFileChange(project, it) }
        }
           // Workflow handlers of any other kind also fall back to all project changes.
           return fileChanges(project)
    }

    private fun generateFileChange(project: Project, change: Change): CommitPrompter.FileChange {
        // Change types other than NEW, DELETED and MODIFICATION, such as a move, keep this empty
        // line list.
        var diffs = listOf<String>()

        if (change.type == Change.Type.NEW) {
            diffs = change.afterRevision?.content?.lines() ?: listOf()
        }
        if (change.type == Change.Type.DELETED) {
            diffs = change.beforeRevision?.content?.lines() ?: listOf()
        }
        if (change.type == Change.Type.MODIFICATION) {
            val beforePath = change.beforeRevision?.file?.path
            val afterPath = change.afterRevision?.file?.path
            diffs = getGitDiff(project, beforePath, afterPath).lines()
        }
        // A deleted file has no virtual file, so its before path is used, and an empty string is
        // used if neither path exists.
        val path = change.virtualFile?.path ?: change.beforeRevision?.file?.path ?: ""
        val type = change.type
        return CommitPrompter.FileChange(path, type, diffs)
    }

    private fun getCommitMessage(event: AnActionEvent): CommitMessage? {
        // Returns null unless the event comes from a commit message control, which makes
        // actionPerformed do nothing.
        return event.getData(VcsDataKeys.COMMIT_MESSAGE_CONTROL) as? CommitMessage
    }

    private fun createGenerationCallbacks(commitMessage: CommitMessage): GenerationCallbacks {
        return object : GenerationCallbacks {
            override fun onChange(text: String, reasonText: String?) {
                // Each streamed text replaces the whole field content.
                updateCommitMessage(commitMessage, text)
            }

            override fun onComplete(text: String?, reasonText: String?) {
                updateCommitMessage(commitMessage, text ?: "")
            }

            override fun onError(text: String?, error: Throwable) {
                // On failure the field is emptied rather than left with a partial reply.
                updateCommitMessage(commitMessage, "")
            }

            override fun onSensitive() {
                updateCommitMessage(commitMessage, "")
            }
        }
    }

    private fun updateCommitMessage(commitMessage: CommitMessage, message: String) {
        // Callbacks arrive off the UI thread, so the edit is queued with invokeLater and wrapped
        // in a write action for the document change.
        ApplicationManager.getApplication().invokeLater {
            ApplicationManager.getApplication().runWriteAction {
                // Strips at most one leading "<" and one trailing ">", so "<fix: typo>" becomes
                // "fix: typo".
                commitMessage.setCommitMessage(message.removePrefix("<").removeSuffix(">"))
                // The whole message is selected so the user can overtype it at once.
                commitMessage.editorField.selectAll()
            }
        }
    }
}
