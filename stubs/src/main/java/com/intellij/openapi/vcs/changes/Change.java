// Stand-in for the IntelliJ Platform's Change (called members only).
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vfs.VirtualFile;

public class Change {
    public enum Type { MODIFICATION, NEW, DELETED, MOVED }

    private final ContentRevision beforeRevision;
    private final ContentRevision afterRevision;

    /**
     * No check that one revision is given: the platform's Change asserts that at least one is
     * non-null, while here both may be null, and toString then throws NullPointerException.
     */
    public Change(ContentRevision beforeRevision, ContentRevision afterRevision) {
        this.beforeRevision = beforeRevision;
        this.afterRevision = afterRevision;
    }

    public Type getType() {
        if (beforeRevision == null) return Type.NEW;
        if (afterRevision == null) return Type.DELETED;
        if (!beforeRevision.getFile().getPath().equals(afterRevision.getFile().getPath())) return Type.MOVED;
        return Type.MODIFICATION;
    }

    public ContentRevision getBeforeRevision() { return beforeRevision; }

    public ContentRevision getAfterRevision() { return afterRevision; }

    public VirtualFile getVirtualFile() {
        return afterRevision == null ? null : afterRevision.getFile().getVirtualFile();
    }

    @Override
    public String toString() {
        return getType() + ":" + (afterRevision != null ? afterRevision.getFile() : beforeRevision.getFile());
    }
}
