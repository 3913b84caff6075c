// Stand-in for the IntelliJ Platform's tool window Content (called members only).
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

import javax.swing.JComponent;

public interface Content extends UserDataHolder {
    JComponent getComponent();

    JComponent getPreferredFocusableComponent();

    void setPreferredFocusableComponent(JComponent component);

    String getDisplayName();

    void setDisplayName(String displayName);

    String getTabName();

    boolean isCloseable();

    void setCloseable(boolean closeable);

    boolean isSelected();

    ContentManager getManager();

    Disposable getDisposer();

    void setDisposer(Disposable disposer);
}
