// Stand-in for the IntelliJ Platform's ContentManagerImpl: an ordered list of contents and a selection.
package com.intellij.ui.content.impl;

import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * No ContentManagerListener is told of additions, removals or selection changes in this stub,
 * unlike the IntelliJ Platform's content manager.
 */
public class ContentManagerImpl implements ContentManager {
    private final List<Content> contents = new ArrayList<>();
    private Content selected;

    /**
     * The canCloseContents flag is ignored in this stub, while the IntelliJ Platform keeps it to
     * report whether contents may be closed.
     */
    public ContentManagerImpl(boolean canCloseContents) {
    }

    @Override
    public synchronized void addContent(Content content) {
        addContent(content, contents.size());
    }

    @Override
    public synchronized void addContent(Content content, int order) {
        if (contents.contains(content)) return;
        contents.add(Math.max(0, Math.min(order, contents.size())), content);
        if (content instanceof ContentImpl impl) impl.manager = this;
        if (selected == null) selected = content;
    }

    @Override
    public boolean removeContent(Content content, boolean dispose) {
        synchronized (this) {
            int index = contents.indexOf(content);
            if (index < 0) return false;
            contents.remove(index);
            if (selected == content) selected = contents.isEmpty() ? null : contents.get(Math.max(0, index - 1));
            if (content instanceof ContentImpl impl) impl.manager = null;
        }
        if (dispose && content.getDisposer() != null) Disposer.dispose(content.getDisposer());
        return true;
    }

    @Override
    public void removeAllContents(boolean dispose) {
        for (Content c : getContents()) removeContent(c, dispose);
    }

    @Override
    public synchronized Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    @Override
    public synchronized int getContentCount() {
        return contents.size();
    }

    @Override
    public synchronized Content getContent(int index) {
        return index >= 0 && index < contents.size() ? contents.get(index) : null;
    }

    @Override
    public synchronized Content getContent(JComponent component) {
        for (Content c : contents) {
            if (c.getComponent() == component) return c;
        }
        return null;
    }

    @Override
    public synchronized Content findContent(String displayName) {
        for (Content c : contents) {
            if (Objects.equals(c.getDisplayName(), displayName)) return c;
        }
        return null;
    }

    @Override
    public synchronized int getIndexOfContent(Content content) {
        return contents.indexOf(content);
    }

    @Override
    public synchronized Content getSelectedContent() {
        return selected;
    }

    @Override
    public synchronized void setSelectedContent(Content content) {
        if (contents.contains(content)) selected = content;
    }

    @Override
    public void setSelectedContent(Content content, boolean requestFocus) {
        // The requestFocus flag is ignored here, so selecting never moves focus, unlike the
        // IntelliJ Platform, which requests focus for the content when it is true.
        setSelectedContent(content);
    }

    @Override
    public synchronized boolean isSelected(Content content) {
        return selected == content;
    }

    @Override
    public ContentFactory getFactory() {
        return ContentFactory.getInstance();
    }

    @Override
    public void dispose() {
        removeAllContents(true);
    }
}
