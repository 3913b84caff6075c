// Stand-in for the IntelliJ Platform's EditorMouseMotionListener (called members only).
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface EditorMouseMotionListener extends EventListener {
    default void mouseMoved(EditorMouseEvent e) {}

    default void mouseDragged(EditorMouseEvent e) {}
}
