package cn.lordario.kilo.jetbrains.services

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget

import java.awt.Component

/**
 * The status bar entry of one project: the plug-in's name and codeRiderStatus.
 */
class CockpitWidget(private val project: Project) : StatusBarWidget, StatusBarWidget.TextPresentation {

    private var statusBar: StatusBar? = null

    override fun ID(): String = "coderider-kilo.CockpitWidgetFactory"

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    override fun install(statusBar: StatusBar) {
        this.statusBar = statusBar
    }

    override fun getText(): String = "CodeRider-Kilo: ${codeRiderStatus.text}"

    override fun getTooltipText(): String = "CodeRider-Kilo (${project.name}): ${codeRiderStatus.text}"

    override fun getAlignment(): Float = Component.CENTER_ALIGNMENT

    /**
     * Redraws the text after a status change; called on the UI thread.
     */
    fun refresh() {
        statusBar?.updateWidget(ID())
    }

    override fun dispose() {
        statusBar = null
    }
}
