// Stand-in for the IntelliJ Platform's CaretModel (called members only; one caret).
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.CaretListener;

import java.util.List;

public interface CaretModel {
    int getOffset();

    void moveToOffset(int offset);

    LogicalPosition getLogicalPosition();

    void moveToLogicalPosition(LogicalPosition pos);

    Caret getPrimaryCaret();

    Caret getCurrentCaret();

    List<Caret> getAllCarets();

    void addCaretListener(CaretListener listener);

    void removeCaretListener(CaretListener listener);
}
