// Stand-in for the IntelliJ Platform's ContentFactory (called members only).
package com.intellij.ui.content;

import com.intellij.ui.content.impl.ContentImpl;
import com.intellij.ui.content.impl.ContentManagerImpl;

import javax.swing.JComponent;

public class ContentFactory {
    private static final ContentFactory INSTANCE = new ContentFactory();

    public static ContentFactory getInstance() {
        return INSTANCE;
    }

    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        return new ContentImpl(component, displayName, isLockable);
    }

    public ContentManager createContentManager(boolean canCloseContents) {
        return new ContentManagerImpl(canCloseContents);
    }
}
