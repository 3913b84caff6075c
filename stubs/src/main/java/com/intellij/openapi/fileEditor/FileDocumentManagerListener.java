// Stand-in for the IntelliJ Platform's FileDocumentManagerListener (called members only).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

import java.util.EventListener;

public interface FileDocumentManagerListener extends EventListener {
    Topic<FileDocumentManagerListener> TOPIC = new Topic<>(FileDocumentManagerListener.class, Topic.BroadcastDirection.TO_CHILDREN);

    default void beforeAllDocumentsSaving() {}

    default void beforeDocumentSaving(Document document) {}

    default void afterDocumentSaved(Document document) {}

    default void fileContentReloaded(VirtualFile file, Document document) {}

    default void fileContentLoaded(VirtualFile file, Document document) {}
}
