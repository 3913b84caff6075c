// Stand-in for the IntelliJ Platform's ToolWindowImpl: visibility, a content manager, recorded title
// actions; no window is drawn.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.impl.ContentManagerImpl;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.List;

public class ToolWindowImpl implements ToolWindow {
    private static final Logger LOG = Logger.getInstance(ToolWindowImpl.class);

    private final ToolWindowManagerImpl manager;
    private final String id;
    private final ToolWindowAnchor anchor;
    private final ToolWindowFactory factory;
    private final ContentManagerImpl contentManager = new ContentManagerImpl(true);
    private final JPanel component = new JPanel();
    private volatile boolean contentCreated;
    private volatile boolean visible;
    private volatile boolean available = true;
    private volatile boolean disposed;
    private volatile List<? extends AnAction> titleActions = List.of();
    private String title;
    private String stripeTitle;
    private Icon icon;

    ToolWindowImpl(ToolWindowManagerImpl manager, String id, ToolWindowAnchor anchor, ToolWindowFactory factory) {
        this.manager = manager;
        this.id = id;
        this.anchor = anchor;
        this.factory = factory;
        this.stripeTitle = id;
    }

    /** Creates the content through the factory once (the IDE does this when the window is first shown). */
    public void ensureContentCreated() {
        if (factory == null) return;
        synchronized (this) {
            if (contentCreated) return;
            contentCreated = true;
        }
        try {
            factory.createToolWindowContent(manager.getProject(), this);
        } catch (Throwable t) {
            LOG.error("Creating the content of tool window " + id + " failed", t);
        }
    }

    @Override public String getId() { return id; }

    @Override public Project getProject() { return manager.getProject(); }

    @Override public boolean isVisible() { return visible; }

    @Override public boolean isActive() { return visible && id.equals(manager.getActiveToolWindowId()); }

    @Override public boolean isAvailable() { return available; }

    @Override public void setAvailable(boolean available) { this.available = available; }

    @Override
    public void show() {
        show(null);
    }

    @Override
    public void show(Runnable runnable) {
        ensureContentCreated();
        boolean wasVisible = visible;
        visible = true;
        if (!wasVisible) {
            manager.listeners().toolWindowShown(this);
            manager.listeners().stateChanged(manager);
        }
        runLater(runnable);
    }

    @Override
    public void hide() {
        hide(null);
    }

    @Override
    public void hide(Runnable runnable) {
        boolean wasVisible = visible;
        visible = false;
        if (wasVisible) manager.listeners().stateChanged(manager);
        runLater(runnable);
    }

    @Override
    public void activate(Runnable runnable) {
        activate(runnable, true, true);
    }

    @Override
    public void activate(Runnable runnable, boolean autoFocusContents) {
        activate(runnable, autoFocusContents, true);
    }

    @Override
    public void activate(Runnable runnable, boolean autoFocusContents, boolean forced) {
        manager.setActive(id);
        show(runnable);
    }

    private static void runLater(Runnable runnable) {
        if (runnable == null) return;
        if (ApplicationManager.getApplication().isDispatchThread()) runnable.run();
        else ApplicationManager.getApplication().invokeLater(runnable);
    }

    @Override public ContentManager getContentManager() { return contentManager; }

    @Override public void setTitleActions(List<? extends AnAction> actions) { titleActions = List.copyOf(actions); }

    /** The actions last given to setTitleActions (for the launcher and tests). */
    public List<? extends AnAction> getTitleActions() { return titleActions; }

    @Override public ToolWindowAnchor getAnchor() { return anchor; }

    @Override public JComponent getComponent() { return component; }

    @Override public String getTitle() { return title; }

    @Override public void setTitle(String title) { this.title = title; }

    @Override public String getStripeTitle() { return stripeTitle; }

    @Override public void setStripeTitle(String title) { this.stripeTitle = title; }

    @Override public void setIcon(Icon icon) { this.icon = icon; }

    @Override public boolean isDisposed() { return disposed; }

    @Override public void remove() { manager.unregisterToolWindow(id); }

    void disposeContent() {
        disposed = true;
        contentManager.dispose();
    }

    @Override public String toString() { return "ToolWindow(" + id + ")"; }
}
