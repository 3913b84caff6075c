// Stand-in for the IntelliJ Platform's FileEditorManagerListener (called members only).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

import java.util.EventListener;

public interface FileEditorManagerListener extends EventListener {
    Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = new Topic<>(FileEditorManagerListener.class, Topic.BroadcastDirection.TO_PARENT);

    default void fileOpened(FileEditorManager source, VirtualFile file) {}

    default void fileClosed(FileEditorManager source, VirtualFile file) {}

    default void selectionChanged(FileEditorManagerEvent event) {}

    interface Before extends EventListener {
        Topic<Before> FILE_EDITOR_MANAGER = new Topic<>(Before.class, Topic.BroadcastDirection.TO_PARENT);

        default void beforeFileOpened(FileEditorManager source, VirtualFile file) {}

        default void beforeFileClosed(FileEditorManager source, VirtualFile file) {}
    }
}
