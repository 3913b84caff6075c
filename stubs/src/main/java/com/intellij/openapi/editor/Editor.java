// Stand-in for the IntelliJ Platform's Editor (called members only).
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.awt.Point;

public interface Editor extends UserDataHolder {
    Document getDocument();

    Project getProject();

    VirtualFile getVirtualFile();

    boolean isViewer();

    boolean isDisposed();

    SelectionModel getSelectionModel();

    CaretModel getCaretModel();

    ScrollingModel getScrollingModel();

    InlayModel getInlayModel();

    MarkupModel getMarkupModel();

    EditorSettings getSettings();

    JComponent getComponent();

    JComponent getContentComponent();

    int getLineHeight();

    LogicalPosition offsetToLogicalPosition(int offset);

    int logicalPositionToOffset(LogicalPosition pos);

    Point logicalPositionToXY(LogicalPosition pos);

    Point offsetToXY(int offset);

    LogicalPosition xyToLogicalPosition(Point p);

    void addEditorMouseListener(EditorMouseListener listener);

    void removeEditorMouseListener(EditorMouseListener listener);

    void addEditorMouseMotionListener(EditorMouseMotionListener listener);

    void removeEditorMouseMotionListener(EditorMouseMotionListener listener);
}
