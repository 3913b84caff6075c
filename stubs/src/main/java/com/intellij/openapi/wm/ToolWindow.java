// Stand-in for the IntelliJ Platform's ToolWindow (called members only).
package com.intellij.openapi.wm;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;
import javax.swing.JComponent;
import java.util.List;

public interface ToolWindow {
    String getId();

    Project getProject();

    boolean isVisible();

    boolean isActive();

    boolean isAvailable();

    void setAvailable(boolean available);

    void show();

    void show(Runnable runnable);

    void hide();

    void hide(Runnable runnable);

    void activate(Runnable runnable);

    void activate(Runnable runnable, boolean autoFocusContents);

    void activate(Runnable runnable, boolean autoFocusContents, boolean forced);

    ContentManager getContentManager();

    void setTitleActions(List<? extends AnAction> actions);

    ToolWindowAnchor getAnchor();

    JComponent getComponent();

    String getTitle();

    void setTitle(String title);

    String getStripeTitle();

    void setStripeTitle(String title);

    void setIcon(Icon icon);

    boolean isDisposed();

    void remove();
}
