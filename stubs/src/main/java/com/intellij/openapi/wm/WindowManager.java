// Stand-in for the IntelliJ Platform's WindowManager: no windows; one IdeFrame and StatusBar per project.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.impl.StatusBarImpl;

import java.awt.Window;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WindowManager {
    private static final WindowManager INSTANCE = new WindowManager();
    private final Map<Project, StatusBarImpl> statusBars = new ConcurrentHashMap<>();

    public static WindowManager getInstance() {
        return INSTANCE;
    }

    public Window getMostRecentFocusedWindow() {
        return null;
    }

    public StatusBar getStatusBar(Project project) {
        return statusBars.computeIfAbsent(project, StatusBarImpl::new);
    }

    public IdeFrame getIdeFrame(Project project) {
        if (project == null) return null;
        return new IdeFrame() {
            @Override public Project getProject() { return project; }

            @Override public StatusBar getStatusBar() { return WindowManager.this.getStatusBar(project); }
        };
    }
}
