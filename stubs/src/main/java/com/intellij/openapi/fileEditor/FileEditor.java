// Stand-in for the IntelliJ Platform's FileEditor (called members only).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.beans.PropertyChangeListener;

public interface FileEditor extends UserDataHolder, Disposable {
    FileEditor[] EMPTY_ARRAY = new FileEditor[0];

    JComponent getComponent();

    JComponent getPreferredFocusedComponent();

    String getName();

    void setState(FileEditorState state);

    boolean isModified();

    boolean isValid();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    default VirtualFile getFile() {
        return null;
    }

    default void selectNotify() {}

    default void deselectNotify() {}
}
