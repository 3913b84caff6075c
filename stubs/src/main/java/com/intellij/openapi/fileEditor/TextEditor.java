// Stand-in for the IntelliJ Platform's TextEditor (called members only).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;

public interface TextEditor extends FileEditor {
    Editor getEditor();
}
