/*
 * Starts a fresh conversation and shows the chat view. When the tool window exists but is hidden,
 * it is activated first. The conversation is then reset through ChatHandler, and a
 * RedirectToChatView message is sent to the chat webview. Without a project nothing happens.
 */
package cn.lordario.kilo.jetbrains.actions

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.RedirectToChatView
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.toolWindow.getCockpitChatWindow
import cn.lordario.kilo.jetbrains.utils.sendToWebview

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.wm.ToolWindowManager

class NewConversationAction : AbstractCodeRiderAction() {

  override fun getPresentationText(): String = getMessage("start_new_conversation")

  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let { project ->
      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("CodeRider-Kilo");
      if (toolWindow != null && !toolWindow.isVisible) {
        toolWindow.activate(null);
      }
      ChatHandler.newConversation(project)
      // Queued on the UI thread, so the redirect is sent after the current event finishes; if no
      // chat window or webview exists, nothing is sent.
      invokeLater {
        getCockpitChatWindow(project)?.webView?.let { webView -> sendToWebview(RedirectToChatView(), webView) }
      }
    }
  }
}
