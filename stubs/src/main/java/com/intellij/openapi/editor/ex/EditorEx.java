// Stand-in for the IntelliJ Platform's EditorEx (called members only).
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

public interface EditorEx extends Editor {
    void setViewer(boolean isViewer);
}
