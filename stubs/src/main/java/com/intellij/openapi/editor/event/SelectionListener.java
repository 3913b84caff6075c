// Stand-in for the IntelliJ Platform's SelectionListener (called members only).
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface SelectionListener extends EventListener {
    default void selectionChanged(SelectionEvent e) {}
}
