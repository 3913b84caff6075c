// Stand-in for the IntelliJ Platform's FilePath (called members only).
package com.intellij.openapi.vcs;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public interface FilePath {
    String getPath();

    String getName();

    boolean isDirectory();

    File getIOFile();

    VirtualFile getVirtualFile();
}
