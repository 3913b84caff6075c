// Stand-in for the IntelliJ Platform's VirtualFileMoveEvent (called members only).
package com.intellij.openapi.vfs;

public class VirtualFileMoveEvent extends VirtualFileEvent {
    private final VirtualFile oldParent;
    private final VirtualFile newParent;

    public VirtualFileMoveEvent(Object requestor, VirtualFile file, VirtualFile oldParent, VirtualFile newParent) {
        super(requestor, file, file.getParent(), 0, 0);
        this.oldParent = oldParent;
        this.newParent = newParent;
    }

    public VirtualFile getOldParent() { return oldParent; }

    public VirtualFile getNewParent() { return newParent; }
}
