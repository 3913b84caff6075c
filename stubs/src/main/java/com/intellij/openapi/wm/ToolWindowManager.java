// Stand-in for the IntelliJ Platform's ToolWindowManager (called members only).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public abstract class ToolWindowManager {
    public static ToolWindowManager getInstance(Project project) {
        return project.getService(ToolWindowManager.class);
    }

    public abstract ToolWindow getToolWindow(String id);

    public abstract ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor);

    public abstract void unregisterToolWindow(String id);

    public abstract String[] getToolWindowIds();

    public abstract String getActiveToolWindowId();

    public abstract void invokeLater(Runnable runnable);
}
