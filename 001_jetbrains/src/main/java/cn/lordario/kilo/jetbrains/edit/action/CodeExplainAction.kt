/*
 * Adds an editor action that sends the selected code to the plugin's chat to be explained. update
 * shows the action only when CockpitConfiguration reports that no login is needed. actionPerformed
 * reads the selection and file path, and handleExplainCode records command usage and builds the
 * prompt from a template. submitPromptToConversation then opens the tool window, cancels in-flight
 * chat requests and submits the prompt on an IO coroutine. Errors from that submission are sent to
 * the chat webview as an error tip.
 */
package cn.lordario.kilo.jetbrains.edit.action

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.ChatPayload
import cn.lordario.kilo.jetbrains.common.MessageTip
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.common.getPrompt
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.services.CoderiderTrackClient
import cn.lordario.kilo.jetbrains.services.TrackService
import cn.lordario.kilo.jetbrains.toolWindow.getCockpitChatWindow
import cn.lordario.kilo.jetbrains.utils.sendToWebview

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CodeExplainAction : AnAction("CodeRider-Kilo：${getMessage("quick.command.explain")}") {
    /**
     * Each action instance holds its own IO-dispatcher scope, and launchInIOScope starts each chat
     * submission there so the work leaves the calling thread.
     */
    private val ioCoroutineScope = CoroutineScope(Dispatchers.IO)

    fun launchInIOScope(block: suspend CoroutineScope.() -> Unit){
        ioCoroutineScope.launch (block = block)
    }
    override fun update(e: AnActionEvent) {
        val presentation = e.presentation
        val needLogin = CockpitConfiguration.getInstance().needLogin()
        // Both the enabled and visible flags follow the login state, so a logged-out user can
        // neither see nor trigger the action.
        if(needLogin){
            presentation.isEnabledAndVisible = false
            return
        }
        presentation.isEnabledAndVisible = true
    }
    override fun actionPerformed(e: AnActionEvent) {
        // get data context and editor
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val project = e.project ?: return
        val selectionModel = editor.selectionModel
        val selectedText = selectionModel.selectedText
        // With no selection there is nothing to explain, so the action ends without any feedback.
        if(selectedText == null){
            return
        }
        // get selected code and file path
        val filePath = editor.virtualFile.path
        // handle the explain code action
        handleExplainCode(project, filePath, selectedText)
    }

    // open the chat tool window and submit a prompt to explain the selected code
    private fun handleExplainCode(
        project: Project,
        filePath: String,
        selectedText: String
    ) {
        TrackService.commandUsage(
            ModelsConfiguration.getInstance().currentChatModel.key,
            CoderiderTrackClient.CommandType.explain_code
        )
        val promptTemplate = getPrompt("prompt.explain.code")
        // String.format fills placeholders in argument order, so the first one receives the file
        // path and the second the selected code.
        val prompt = promptTemplate.format(filePath, selectedText)
        submitPromptToConversation(prompt, getMessage("explain.code"), project)
    }

    fun submitPromptToConversation(prompt: String, displayText: String? = null, project: Project) {
        val cockpitChatWindow = project.getCockpitChatWindow()
        val toolWindowManager = ToolWindowManager.getInstance(project);
        val toolWindowInstance = toolWindowManager.getToolWindow("CodeRider-Kilo");
        // Then activate the window.
        if (toolWindowInstance != null) {
            // Check if the tool window is already visible
            if (!toolWindowInstance.isVisible) {
                // Activating with a null callback opens and focuses the window, and a window that
                // is already visible is left as it is.
                toolWindowInstance.activate(null); // This will open the tool window if it is not visible
            }
        }
        // 取消正在进行的请求
        ChatHandler.cancelInflightRequests(project)
        // 创建payload
        val conv = ChatHandler.getConversation(project)
        val providerID = conv.model.substringBefore("/")
        launchInIOScope {
            try {
                // The payload is built from the conversation's current node, and the display text
                // falls back to the full prompt when it is null.
                ChatHandler.handleChatSubmit(project, ChatPayload(conv.currentNode, prompt, displayText ?: prompt))
            } catch (e: Throwable) {
                // e.message may be null, and toString then gives the text "null".
                val msg = MessageTip(type = "error", text = e.message.toString())
                cockpitChatWindow?.webView?.let {
                    sendToWebview(msg, it)
                }
                e.printStackTrace()
            }
        }
    }
}
