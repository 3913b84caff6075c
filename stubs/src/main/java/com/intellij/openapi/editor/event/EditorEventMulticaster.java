// Stand-in for the IntelliJ Platform's EditorEventMulticaster: listeners on every editor's events.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.Disposable;

public interface EditorEventMulticaster {
    void addDocumentListener(DocumentListener listener, Disposable parentDisposable);

    void addSelectionListener(SelectionListener listener, Disposable parentDisposable);

    void addCaretListener(CaretListener listener, Disposable parentDisposable);
}
