// Stand-in for the IntelliJ Platform's VirtualFileSystem (called members only).
package com.intellij.openapi.vfs;

import java.io.IOException;

public abstract class VirtualFileSystem {
    public abstract String getProtocol();

    public abstract VirtualFile findFileByPath(String path);

    public void refresh(boolean asynchronous) {
    }

    public VirtualFile refreshAndFindFileByPath(String path) {
        return findFileByPath(path);
    }

    public void addVirtualFileListener(VirtualFileListener listener) {
        VirtualFileManager.getInstance().addVirtualFileListener(listener);
    }

    public void removeVirtualFileListener(VirtualFileListener listener) {
        VirtualFileManager.getInstance().removeVirtualFileListener(listener);
    }

    public void deleteFile(Object requestor, VirtualFile vFile) throws IOException {
        throw new IOException("Read-only file system: " + getProtocol());
    }

    public void moveFile(Object requestor, VirtualFile vFile, VirtualFile newParent) throws IOException {
        throw new IOException("Read-only file system: " + getProtocol());
    }

    public void renameFile(Object requestor, VirtualFile vFile, String newName) throws IOException {
        throw new IOException("Read-only file system: " + getProtocol());
    }

    public VirtualFile createChildFile(Object requestor, VirtualFile vDir, String fileName) throws IOException {
        throw new IOException("Read-only file system: " + getProtocol());
    }

    public VirtualFile createChildDirectory(Object requestor, VirtualFile vDir, String dirName) throws IOException {
        throw new IOException("Read-only file system: " + getProtocol());
    }

    public VirtualFile copyFile(Object requestor, VirtualFile virtualFile, VirtualFile newParent, String copyName) throws IOException {
        throw new IOException("Read-only file system: " + getProtocol());
    }

    public boolean isReadOnly() {
        return true;
    }
}
