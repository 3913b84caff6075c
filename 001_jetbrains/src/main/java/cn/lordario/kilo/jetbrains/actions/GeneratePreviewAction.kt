/*
 * Sends a code-review request to the plugin's chat for the diff open in a diff viewer.
 * actionPerformed brings the chat tool window forward, then reads the diff request from the data
 * context. It resolves that request to a before path, an after path, both, or the raw text of the
 * two documents. submitDiffReviewChat or submitVirtualReviewChat then work on a pooled thread:
 * they cancel in-flight chat requests and build a prompt that wraps a git diff or a file's content
 * in fixed Chinese text. They submit that prompt to the current node of the project's
 * conversation. The update check runs on a background thread.
 */
package cn.lordario.kilo.jetbrains.actions

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.ChatPayload
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.services.TrackService
import cn.lordario.kilo.jetbrains.utils.getDiffByPathAndContent
import cn.lordario.kilo.jetbrains.utils.getGitDiff

import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContentBase
import com.intellij.diff.contents.FileDocumentContentImpl
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.util.DiffDataKeys
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.actions.diff.lst.LocalChangeListDiffRequest
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager

class GeneratePreviewAction : DumbAwareAction() {
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = !CockpitConfiguration.getInstance().needLogin()
    }

    override fun actionPerformed(event: AnActionEvent) {
        var project = event.project ?: return

        // Bring the chat tool window to the front if it is hidden
        val toolWindowManager = ToolWindowManager.getInstance(project)
        // If no tool window has this id, the review is still submitted and only the window step is
        // skipped.
        val toolWindow = toolWindowManager.getToolWindow("CodeRider-Kilo")
        if (toolWindow != null && !toolWindow.isVisible) {
            toolWindow.activate(null)
        }
        var context = event.dataContext
        var req = context.getData(DiffDataKeys.DIFF_REQUEST)
        // For a local change list diff, the first project change whose before or after path equals
        // the viewed file is reviewed, and nothing happens if none matches.
        if (req is LocalChangeListDiffRequest) {
            var filePath = req.virtualFile.path

            ChangeListManager.getInstance(project!!).allChanges
                .firstOrNull {
                    it.beforeRevision?.file?.path == filePath || it.afterRevision?.file?.path == filePath
                }
                ?.let { submitDiffReviewChat(project, it.beforeRevision?.file?.path, it.afterRevision?.file?.path) }
        } else if (req is SimpleDiffRequest) {
            // The request must hold at least two contents, with index 0 as the left side and index
            // 1 as the right side; a content that is not a DiffContent fails the cast.
            var beforeContent = req.contents[0] as DiffContent
            var afterContent = req.contents[1] as DiffContent
            // Two file-backed sides take the two-path branch; a file-backed left side with no
            // document on the right takes the before-path-only branch; otherwise a file-backed
            // right side takes the after-path-only branch.
            if (beforeContent is FileDocumentContentImpl && afterContent is FileDocumentContentImpl) {
                submitDiffReviewChat(project!!, beforeContent.file.path, afterContent.file.path)
            } else if (beforeContent is FileDocumentContentImpl && afterContent !is DocumentContentBase) {
                submitDiffReviewChat(project!!, beforeContent.file.path, null)
            } else if (afterContent is FileDocumentContentImpl) {
                submitDiffReviewChat(project!!, null, afterContent.file.path)
            } else {
                // Otherwise the document texts of both sides are diffed. A side that
                // is not a DocumentContentBase fails the cast, and the action ends without
                // sending.
                try {
                    submitVirtualReviewChat(
                        project,
                        "Base",
                        "Current",
                        (beforeContent as DocumentContentBase).document.text,
                        (afterContent as DocumentContentBase).document.text
                    )
                } catch (t: Throwable) {
                    // Any failure while reading the documents or starting the submission ends the
                    // action silently.
                    return
                }
            }
        }

    }


    fun submitDiffReviewChat(project: Project, beforePath: String?, afterPath: String?) {
        ApplicationManager.getApplication().executeOnPooledThread {
            // Earlier requests are cancelled first so the review reply is not mixed with an older
            // stream.
            ChatHandler.cancelInflightRequests(project)
            // With both paths the prompt carries a git diff, with only a before path it carries
            // that file's content as a deletion, and with only an after path it carries the file's
            // content as an addition.
            if (beforePath != null && afterPath != null) {
                var diff = getGitDiff(project, beforePath, afterPath)
                var prompt = "我现在有这些变化" + diff + "，麻烦帮我review一下"
                var conv = ChatHandler.getConversation(project);
                // Usage is tracked under the model of the current conversation.
                TrackService.commandUsage(conv.model, CoderiderTrackClient.CommandType.codereview)
                ChatHandler.handleChatSubmit(
                    project!!,
                    ChatPayload(conv.currentNode, prompt, "preview")
                )
            } else if (beforePath != null) {
                var filePath = beforePath
                val file = LocalFileSystem.getInstance().findFileByPath(filePath!!)
                // If the before-side file no longer exists, the content is empty and the prompt is
                // still sent.
                val content = String(file?.contentsToByteArray() ?: byteArrayOf(), Charsets.UTF_8)
                var prompt = "我现在删除了" + content + "，麻烦帮我review一下"
                var conv = ChatHandler.getConversation(project);
                TrackService.commandUsage(conv.model, CoderiderTrackClient.CommandType.codereview)
                ChatHandler.handleChatSubmit(
                    project,
                    ChatPayload(conv.currentNode, prompt, "preview")
                )
            } else if (afterPath != null) {
                var filePath = afterPath
                // If the after-side file cannot be found, nothing is tracked or sent.
                val file = LocalFileSystem.getInstance().findFileByPath(filePath!!) ?: return@executeOnPooledThread
                // Kotlin's String(ByteArray) decodes as UTF-8, the same as the before-only branch.
                val content = String(file.contentsToByteArray())
                var prompt = "我现在新增了文件" + content + "，麻烦帮我review一下"
                var conv = ChatHandler.getConversation(project);
                TrackService.commandUsage(conv.model, CoderiderTrackClient.CommandType.codereview)
                ChatHandler.handleChatSubmit(
                    project,
                    ChatPayload(conv.currentNode, prompt, "preview")
                )
            }
        }
    }

    /**
     * beforePath and afterPath are only labels for the diff, such as "Base" and "Current"; the
     * texts come from beforeContent and afterContent.
     */
    fun submitVirtualReviewChat(
        project: Project,
        beforePath: String,
        afterPath: String,
        beforeContent: String,
        afterContent: String
    ) {
        ApplicationManager.getApplication().executeOnPooledThread {
            ChatHandler.cancelInflightRequests(project)
            // Any failure while diffing or submitting is swallowed, so no message reaches the
            // chat.
            try {
                var diff =
                    getDiffByPathAndContent(project, beforePath, afterPath, beforeContent, afterContent)
                var prompt = "我现在有这些变化" + diff + "，麻烦帮我review一下"
                var conv = ChatHandler.getConversation(project);
                // Unlike submitDiffReviewChat, this path records no command usage before
                // submitting.
                ChatHandler.handleChatSubmit(
                    project!!,
                    ChatPayload(conv.currentNode, prompt, "preview")
                )
            } catch (t: Throwable) {

            }
        }
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        // update only reads configuration, so it can run on a background thread.
        return ActionUpdateThread.BGT
    }
}
