/*
 * Status bar factory that creates one CockpitWidget per project and stores it in the shared
 * cockpitWidgets map, where status updates find it to refresh it. A later widget for the same
 * project replaces the earlier entry.
 */
package cn.lordario.kilo.jetbrains.factories

import cn.lordario.kilo.jetbrains.services.CockpitWidget

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.impl.status.widget.StatusBarEditorBasedWidgetFactory

class CockpitWidgetFactory : StatusBarEditorBasedWidgetFactory() {

    override fun getDisplayName(): String = "CodeRider-Kilo"

    override fun getId(): String = "coderider-kilo.CockpitWidgetFactory"

    override fun createWidget(project: Project): StatusBarWidget {
        cockpitWidgets[project] = CockpitWidget(project)
        return cockpitWidgets[project]!!
    }
}
