// Stand-in for the terminal plug-in's TerminalToolWindowManager (called members only).
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.terminal.ui.TerminalWidget;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the project's "Terminal" tool window; each shell widget is one of its tabs. */
public final class TerminalToolWindowManager {
    public static final String TOOL_WINDOW_ID = "Terminal";
    private static final Map<Project, TerminalToolWindowManager> INSTANCES = new ConcurrentHashMap<>();

    private final Project project;

    private TerminalToolWindowManager(Project project) {
        this.project = project;
    }

    public static TerminalToolWindowManager getInstance(Project project) {
        return INSTANCES.computeIfAbsent(project, TerminalToolWindowManager::new);
    }

    public synchronized ToolWindow getToolWindow() {
        ToolWindowManager manager = ToolWindowManager.getInstance(project);
        ToolWindow toolWindow = manager.getToolWindow(TOOL_WINDOW_ID);
        return toolWindow != null ? toolWindow : manager.registerToolWindow(TOOL_WINDOW_ID, true, ToolWindowAnchor.BOTTOM);
    }

    /**
     * requestFocus and deferSessionStartUntilUiShown are ignored here, so the shell starts at
     * once, unlike the terminal plug-in, which can wait until the tab is shown.
     */
    public TerminalWidget createShellWidget(String workingDirectory, String tabName, boolean requestFocus,
                                            boolean deferSessionStartUntilUiShown) {
        ShellTerminalWidget widget = new ShellTerminalWidget(workingDirectory, tabName);
        Content content = ContentFactory.getInstance().createContent(widget, tabName, false);
        getToolWindow().getContentManager().addContent(content);
        return widget;
    }

    public static TerminalWidget findWidgetByContent(Content content) {
        return content.getComponent() instanceof TerminalWidget ? (TerminalWidget) content.getComponent() : null;
    }
}
