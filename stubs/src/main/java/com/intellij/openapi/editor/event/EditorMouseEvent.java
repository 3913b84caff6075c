// Stand-in for the IntelliJ Platform's EditorMouseEvent (called members only).
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.LogicalPosition;

import java.awt.event.MouseEvent;
import java.util.EventObject;

public class EditorMouseEvent extends EventObject {
    private final MouseEvent mouseEvent;
    private final Inlay<?> inlay;

    public EditorMouseEvent(Editor editor, MouseEvent mouseEvent, Inlay<?> inlay) {
        super(editor);
        this.mouseEvent = mouseEvent;
        this.inlay = inlay;
    }

    public Editor getEditor() { return (Editor) getSource(); }

    public MouseEvent getMouseEvent() { return mouseEvent; }

    public Inlay<?> getInlay() { return inlay; }

    public LogicalPosition getLogicalPosition() { return getEditor().xyToLogicalPosition(mouseEvent.getPoint()); }

    public int getOffset() { return getEditor().logicalPositionToOffset(getLogicalPosition()); }

    public boolean isConsumed() { return mouseEvent.isConsumed(); }

    public void consume() { mouseEvent.consume(); }
}
