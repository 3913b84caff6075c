// Stand-in for the IntelliJ Platform's text editor tab: wraps an EditorImpl on the file's document.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import java.beans.PropertyChangeListener;

public class TextEditorImpl extends UserDataHolderBase implements TextEditor {
    private final VirtualFile file;
    private final Editor editor;

    public TextEditorImpl(Project project, VirtualFile file, Document document) {
        this.file = file;
        this.editor = EditorFactory.getInstance().createEditor(document, project, file.getFileType(), false);
    }

    @Override public Editor getEditor() { return editor; }

    @Override public JComponent getComponent() { return editor.getComponent(); }

    @Override public JComponent getPreferredFocusedComponent() { return editor.getContentComponent(); }

    @Override public String getName() { return "Text"; }

    /**
     * Empty here, so a restored state leaves caret, selection and scroll as they are. The platform
     * applies them.
     */
    @Override public void setState(FileEditorState state) {}

    @Override public boolean isModified() { return FileDocumentManager.getInstance().isDocumentUnsaved(editor.getDocument()); }

    @Override public boolean isValid() { return file.isValid(); }

    /**
     * The listener is dropped and never told of changes, unlike the platform's text editor.
     */
    @Override public void addPropertyChangeListener(PropertyChangeListener listener) {}

    @Override public void removePropertyChangeListener(PropertyChangeListener listener) {}

    @Override public VirtualFile getFile() { return file; }

    @Override public void dispose() { EditorFactory.getInstance().releaseEditor(editor); }
}
