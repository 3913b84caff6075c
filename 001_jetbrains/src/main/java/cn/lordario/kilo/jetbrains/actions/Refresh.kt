/*
 * Refresh action that picks its work by login state. All of it runs later on the UI thread. If a
 * login is still needed, every open login window reloads its page. Otherwise the project's tool
 * window is switched to the logged-in state and the composer task bound to its chat webview is
 * cleared.
 */
package cn.lordario.kilo.jetbrains.actions

import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.toolWindow.getCockpitChatWindow
import cn.lordario.kilo.jetbrains.toolWindow.getCockpitToolWindowFactory

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service

class Refresh : AbstractCodeRiderAction() {
  override fun getPresentationText(): String = getMessage("refresh")

  override fun actionPerformed(e: AnActionEvent) {
    // The project is read here, before invokeLater, so the deferred block uses the event's project
    // even after the event is gone.
    val project = e.project
    invokeLater {
      if (CockpitConfiguration.getInstance().needLogin()) {
        getCockpitToolWindowFactory()?.loginWindows?.values?.forEach {
          it.reload()
        }
      }
      else {
        if (project != null) {
          getCockpitToolWindowFactory()?.loginSuccess(project)
          getCockpitChatWindow(project)?.webView?.let { webView ->
            project.service<ComposerProvider>().composer.clearTask(webView)
          }
        }
      }
    }
  }
}
