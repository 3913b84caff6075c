/*
 * Action that opens a fixed feedback forum page in the system browser. It does this only when the
 * desktop supports the browse action, and otherwise does nothing.
 */
package cn.lordario.kilo.jetbrains.actions

import cn.lordario.kilo.jetbrains.common.getMessage

import com.intellij.openapi.actionSystem.AnActionEvent

import java.awt.Desktop
import java.net.URI

class Feedback : AbstractCodeRiderAction() {
  override fun getPresentationText(): String = getMessage("feedback")

  override fun actionPerformed(e: AnActionEvent) {
    val desktop = Desktop.getDesktop()
    if (desktop.isSupported(Desktop.Action.BROWSE)) {
      desktop.browse(URI("https://forum.vendor.example/forum.php?mod=forumdisplay&fid=17"))
    }
  }
}
