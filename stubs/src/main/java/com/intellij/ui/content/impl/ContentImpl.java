// Stand-in for the IntelliJ Platform's ContentImpl: a component with a display name.
package com.intellij.ui.content.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;

public class ContentImpl extends UserDataHolderBase implements Content {
    private final JComponent component;
    private String displayName;
    private boolean closeable = true;
    private JComponent preferredFocusable;
    private Disposable disposer;
    ContentManagerImpl manager;

    public ContentImpl(JComponent component, String displayName, boolean isPinnable) {
        this.component = component;
        // The isPinnable flag is dropped in this stub, while the IntelliJ Platform's ContentImpl
        // stores it as the content's pinnable setting.
        this.displayName = displayName;
    }

    @Override public JComponent getComponent() { return component; }

    @Override public JComponent getPreferredFocusableComponent() { return preferredFocusable != null ? preferredFocusable : component; }

    @Override public void setPreferredFocusableComponent(JComponent component) { preferredFocusable = component; }

    @Override public String getDisplayName() { return displayName; }

    @Override public void setDisplayName(String displayName) { this.displayName = displayName; }

    @Override public String getTabName() { return displayName; }

    @Override public boolean isCloseable() { return closeable; }

    @Override public void setCloseable(boolean closeable) { this.closeable = closeable; }

    @Override public boolean isSelected() { return manager != null && manager.isSelected(this); }

    @Override public ContentManager getManager() { return manager; }

    @Override public Disposable getDisposer() { return disposer; }

    @Override public void setDisposer(Disposable disposer) { this.disposer = disposer; }

    @Override public String toString() { return "Content(" + displayName + ")"; }
}
