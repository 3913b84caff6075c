// Stand-in for the IntelliJ Platform's LocalFilePath: a FilePath for a local path.
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public class LocalFilePath implements FilePath {
    private final String path;
    private final boolean directory;

    public LocalFilePath(String path, boolean isDirectory) {
        this.path = LocalFileSystem.normalize(path);
        this.directory = isDirectory;
    }

    @Override public String getPath() { return path; }

    @Override public String getName() { return new File(path).getName(); }

    @Override public boolean isDirectory() { return directory; }

    @Override public File getIOFile() { return new File(path); }

    @Override public VirtualFile getVirtualFile() { return LocalFileSystem.getInstance().findFileByPath(path); }

    @Override public boolean equals(Object o) { return o instanceof FilePath f && f.getPath().equals(path); }

    @Override public int hashCode() { return path.hashCode(); }

    @Override public String toString() { return path; }
}
