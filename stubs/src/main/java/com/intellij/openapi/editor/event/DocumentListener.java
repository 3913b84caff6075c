// Stand-in for the IntelliJ Platform's DocumentListener (called members only).
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface DocumentListener extends EventListener {
    default void beforeDocumentChange(DocumentEvent event) {}

    default void documentChanged(DocumentEvent event) {}
}
