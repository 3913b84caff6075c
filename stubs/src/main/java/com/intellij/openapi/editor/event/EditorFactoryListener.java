// Stand-in for the IntelliJ Platform's EditorFactoryListener (called members only).
package com.intellij.openapi.editor.event;

public interface EditorFactoryListener {
    default void editorReleased(EditorFactoryEvent event) {
    }
}
