// Stand-in for the IntelliJ Platform's status bar: widgets by id, the last info text; nothing is drawn.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatusBarImpl implements StatusBar {
    private final Project project;
    private final Map<String, StatusBarWidget> widgets = new ConcurrentHashMap<>();
    private volatile String info = "";

    public StatusBarImpl(Project project) {
        this.project = project;
    }

    /** Creates the factory's widget for the project and installs it (plugin.xml statusBarWidgetFactory). */
    public StatusBarWidget addWidget(StatusBarWidgetFactory factory) {
        if (!factory.isAvailable(project) || !factory.canBeEnabledOn(this)) return null;
        StatusBarWidget widget = factory.createWidget(project);
        widgets.put(widget.ID(), widget);
        widget.install(this);
        Disposer.register(project, widget);
        return widget;
    }

    @Override public Project getProject() { return project; }

    @Override public StatusBarWidget getWidget(String id) { return widgets.get(id); }

    @Override public void updateWidget(String id) {}

    @Override public void setInfo(String text) { info = text == null ? "" : text; }

    @Override public String getInfo() { return info; }
}
