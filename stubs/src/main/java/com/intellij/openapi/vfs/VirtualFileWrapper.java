// Stand-in for the IntelliJ Platform's VirtualFileWrapper (called members only).
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;

public class VirtualFileWrapper {
    private final File file;

    public VirtualFileWrapper(File file) {
        this.file = file;
    }

    public File getFile() { return file; }

    public boolean exists() { return file.exists(); }

    public VirtualFile getVirtualFile() {
        return LocalFileSystem.getInstance().findFileByIoFile(file);
    }

    public VirtualFile getVirtualFile(boolean createIfNotExist) {
        if (createIfNotExist && !file.exists()) {
            try {
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                return null;
            }
        }
        return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    }
}
