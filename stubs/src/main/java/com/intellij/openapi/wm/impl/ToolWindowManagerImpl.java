// Stand-in for the IntelliJ Platform's ToolWindowManager: tool windows by id. A window registered with
// a factory gets its content from the factory the first time it is shown or activated.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ToolWindowManagerImpl extends ToolWindowManager {
    private final Project project;
    private final Map<String, ToolWindowImpl> toolWindows = new ConcurrentHashMap<>();
    private volatile String activeId;

    public ToolWindowManagerImpl(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    @Override
    public ToolWindow getToolWindow(String id) {
        return id == null ? null : toolWindows.get(id);
    }

    @Override
    public ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor) {
        // The canCloseContent flag is ignored in this stub, unlike the IntelliJ Platform, which
        // passes it on to the new tool window's content handling.
        return register(id, anchor, null);
    }

    /** Registers a tool window whose content comes from the factory (plugin.xml toolWindow). */
    public ToolWindow registerToolWindow(String id, ToolWindowAnchor anchor, ToolWindowFactory factory) {
        return register(id, anchor, factory);
    }

    private ToolWindow register(String id, ToolWindowAnchor anchor, ToolWindowFactory factory) {
        ToolWindowImpl tw = new ToolWindowImpl(this, id, anchor, factory);
        // Registering an id a second time silently replaces the earlier window in this stub, while
        // the IntelliJ Platform throws IllegalArgumentException for an id that is already
        // registered.
        toolWindows.put(id, tw);
        if (factory != null) {
            factory.init(tw);
            tw.setAvailable(factory.shouldBeAvailable(project));
        }
        listeners().toolWindowsRegistered(List.of(id), this);
        return tw;
    }

    @Override
    public void unregisterToolWindow(String id) {
        ToolWindowImpl tw = toolWindows.remove(id);
        if (tw != null) {
            tw.disposeContent();
            listeners().toolWindowUnregistered(id, tw);
        }
    }

    @Override
    public String[] getToolWindowIds() {
        return toolWindows.keySet().toArray(new String[0]);
    }

    @Override
    public String getActiveToolWindowId() {
        return activeId;
    }

    void setActive(String id) {
        activeId = id;
    }

    @Override
    public void invokeLater(Runnable runnable) {
        ApplicationManager.getApplication().invokeLater(runnable);
    }

    ToolWindowManagerListener listeners() {
        return project.getMessageBus().syncPublisher(ToolWindowManagerListener.TOPIC);
    }
}
