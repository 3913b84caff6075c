/*
 * Action on the shared base class whose actionPerformed ignores the event.
 */
package cn.lordario.kilo.jetbrains.actions

import com.intellij.openapi.actionSystem.AnActionEvent

class CleanHistory : AbstractCodeRiderAction() {
  override fun actionPerformed(e: AnActionEvent) {
  }
}
