// Stand-in for the IntelliJ Platform's Inlay (called members only).
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;

import java.awt.Rectangle;

public interface Inlay<T extends EditorCustomElementRenderer> extends Disposable, UserDataHolder {
    enum Placement { INLINE, ABOVE_LINE, BELOW_LINE, AFTER_LINE_END }

    Editor getEditor();

    T getRenderer();

    int getOffset();

    Placement getPlacement();

    boolean isValid();

    int getWidthInPixels();

    int getHeightInPixels();

    Rectangle getBounds();

    void update();

    void repaint();
}
