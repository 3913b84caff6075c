// Stand-in for the IntelliJ Platform's EditorFactoryEvent (called members only).
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

public final class EditorFactoryEvent {
    private final Editor editor;

    public EditorFactoryEvent(Editor editor) {
        this.editor = editor;
    }

    public Editor getEditor() {
        return editor;
    }
}
