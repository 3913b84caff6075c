// Stand-in for the IntelliJ Platform's VirtualFileEvent (called members only).
package com.intellij.openapi.vfs;

import java.util.EventObject;

public class VirtualFileEvent extends EventObject {
    private final VirtualFile file;
    private final VirtualFile parent;
    private final Object requestor;
    private final String fileName;
    private final long oldModificationStamp;
    private final long newModificationStamp;

    public VirtualFileEvent(Object requestor, VirtualFile file, VirtualFile parent, long oldModificationStamp, long newModificationStamp) {
        super(file);
        this.requestor = requestor;
        this.file = file;
        this.parent = parent;
        this.fileName = file.getName();
        this.oldModificationStamp = oldModificationStamp;
        this.newModificationStamp = newModificationStamp;
    }

    public VirtualFile getFile() { return file; }

    public String getFileName() { return fileName; }

    public VirtualFile getParent() { return parent; }

    public Object getRequestor() { return requestor; }

    public long getOldModificationStamp() { return oldModificationStamp; }

    public long getNewModificationStamp() { return newModificationStamp; }

    public boolean isFromRefresh() { return requestor == null; }

    /**
     * Always false in this stub, unlike the platform, which returns true when the requestor is a
     * SavingRequestor.
     */
    public boolean isFromSave() { return false; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + file.getPath() + "]"; }
}
