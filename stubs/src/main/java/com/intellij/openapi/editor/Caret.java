// Stand-in for the IntelliJ Platform's Caret (called members only).
package com.intellij.openapi.editor;

public interface Caret {
    Editor getEditor();

    int getOffset();

    void moveToOffset(int offset);

    LogicalPosition getLogicalPosition();

    void moveToLogicalPosition(LogicalPosition pos);

    int getSelectionStart();

    int getSelectionEnd();

    boolean hasSelection();

    String getSelectedText();

    void setSelection(int startOffset, int endOffset);

    void removeSelection();
}
