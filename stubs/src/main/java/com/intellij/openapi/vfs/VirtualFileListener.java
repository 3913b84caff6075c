// Stand-in for the IntelliJ Platform's VirtualFileListener (called members only).
package com.intellij.openapi.vfs;

import java.util.EventListener;

public interface VirtualFileListener extends EventListener {
    default void propertyChanged(VirtualFilePropertyEvent event) {}

    default void contentsChanged(VirtualFileEvent event) {}

    default void fileCreated(VirtualFileEvent event) {}

    default void fileDeleted(VirtualFileEvent event) {}

    default void fileMoved(VirtualFileMoveEvent event) {}

    default void beforePropertyChange(VirtualFilePropertyEvent event) {}

    default void beforeContentsChange(VirtualFileEvent event) {}

    default void beforeFileDeletion(VirtualFileEvent event) {}

    default void beforeFileMovement(VirtualFileMoveEvent event) {}
}
