// Stand-in for the IntelliJ Platform's ContentManager (called members only).
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ContentManager extends Disposable {
    void addContent(Content content);

    void addContent(Content content, int order);

    boolean removeContent(Content content, boolean dispose);

    void removeAllContents(boolean dispose);

    Content[] getContents();

    int getContentCount();

    Content getContent(int index);

    Content getContent(JComponent component);

    Content findContent(String displayName);

    int getIndexOfContent(Content content);

    Content getSelectedContent();

    void setSelectedContent(Content content);

    void setSelectedContent(Content content, boolean requestFocus);

    boolean isSelected(Content content);

    ContentFactory getFactory();
}
