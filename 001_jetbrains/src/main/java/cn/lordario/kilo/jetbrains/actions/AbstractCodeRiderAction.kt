package cn.lordario.kilo.jetbrains.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

/**
 * A title action of the tool window; its text comes from the message bundle, in the IDE's
 * language.
 */
abstract class AbstractCodeRiderAction : AnAction(), DumbAware {

  open fun getPresentationText(): String = ""

  override fun update(e: AnActionEvent) {
    e.presentation.text = getPresentationText()
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
