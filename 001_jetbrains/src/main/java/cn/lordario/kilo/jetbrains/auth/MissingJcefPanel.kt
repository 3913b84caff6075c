package cn.lordario.kilo.jetbrains.auth

import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Shown in place of the login and chat pages when the IDE cannot run an embedded browser.
 */
class MissingJcefPanel : JPanel(BorderLayout()) {
    init {
        add(
            JLabel("JCEF is not supported on this platform. CodeRider-Kilo needs an IDE with JCEF.", SwingConstants.CENTER),
            BorderLayout.CENTER
        )
    }
}
