// Stand-in for the IntelliJ Platform's FileEditorManager (called members only).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class FileEditorManager {
    public static FileEditorManager getInstance(Project project) {
        return project.getService(FileEditorManager.class);
    }

    public abstract Project getProject();

    public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
        return openFile(file, focusEditor, false);
    }

    public abstract FileEditor[] openFile(VirtualFile file, boolean focusEditor, boolean searchForOpen);

    public abstract Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor);

    public abstract void closeFile(VirtualFile file);

    public abstract boolean isFileOpen(VirtualFile file);

    public abstract VirtualFile[] getOpenFiles();

    public abstract VirtualFile[] getSelectedFiles();

    public abstract Editor getSelectedTextEditor();

    public abstract FileEditor getSelectedEditor();

    public abstract FileEditor getSelectedEditor(VirtualFile file);

    public abstract FileEditor[] getSelectedEditors();

    public abstract FileEditor[] getEditors(VirtualFile file);

    public abstract FileEditor[] getAllEditors(VirtualFile file);

    public abstract FileEditor[] getAllEditors();
}
