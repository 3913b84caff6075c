// Stand-in for the IntelliJ Platform's Project (called members only).
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.vfs.VirtualFile;

public interface Project extends ComponentManager {
    String getName();

    String getBasePath();

    VirtualFile getBaseDir();

    String getLocationHash();

    boolean isOpen();

    boolean isInitialized();
}
