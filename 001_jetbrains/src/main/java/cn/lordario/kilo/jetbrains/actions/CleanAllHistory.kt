/*
 * Menu action that starts a new chat conversation for the event's project. It does nothing when
 * the event carries no project.
 */
package cn.lordario.kilo.jetbrains.actions

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.getMessage

import com.intellij.openapi.actionSystem.AnActionEvent

class CleanAllHistory : AbstractCodeRiderAction() {
  override fun getPresentationText(): String = getMessage("clean_all_history")

  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let { ChatHandler.newConversation(it) }
  }
}
