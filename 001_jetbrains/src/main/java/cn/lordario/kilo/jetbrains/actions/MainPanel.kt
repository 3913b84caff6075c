package cn.lordario.kilo.jetbrains.actions

import java.awt.Component
import javax.swing.JPanel

/**
 * The panel of the plug-in's own window, if one is shown; logout closes the window holding it. By
 * default a panel in no window, so logout closes nothing.
 */
var mainPanel: Component = JPanel()
