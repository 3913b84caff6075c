/*
 * Shows the given message in an information dialog titled with the localized "tips" text.
 */
package cn.lordario.kilo.jetbrains.toolWindow

import cn.lordario.kilo.jetbrains.common.getMessage
import com.intellij.openapi.ui.Messages

object WarningDialog {
    fun showWarningMessage(warningMessage: String?) {
        Messages.showMessageDialog(warningMessage, getMessage("tips"), Messages.getInformationIcon())
    }

}
