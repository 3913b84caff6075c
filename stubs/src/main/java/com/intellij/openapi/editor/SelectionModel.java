// Stand-in for the IntelliJ Platform's SelectionModel (called members only).
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.SelectionListener;

public interface SelectionModel {
    Editor getEditor();

    int getSelectionStart();

    int getSelectionEnd();

    String getSelectedText();

    boolean hasSelection();

    void setSelection(int startOffset, int endOffset);

    void removeSelection();

    void selectLineAtCaret();

    void addSelectionListener(SelectionListener listener);

    void addSelectionListener(SelectionListener listener, Disposable parentDisposable);

    void removeSelectionListener(SelectionListener listener);
}
