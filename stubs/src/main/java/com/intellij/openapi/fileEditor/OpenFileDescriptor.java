// Stand-in for the IntelliJ Platform's OpenFileDescriptor (called members only).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class OpenFileDescriptor {
    private final Project project;
    private final VirtualFile file;
    private final int line;
    private final int column;
    private final int offset;

    public OpenFileDescriptor(Project project, VirtualFile file) {
        this(project, file, -1, -1, -1);
    }

    public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
        this(project, file, -1, -1, offset);
    }

    public OpenFileDescriptor(Project project, VirtualFile file, int logicalLine, int logicalColumn) {
        this(project, file, logicalLine, logicalColumn, -1);
    }

    private OpenFileDescriptor(Project project, VirtualFile file, int line, int column, int offset) {
        this.project = project;
        this.file = file;
        this.line = line;
        this.column = column;
        this.offset = offset;
    }

    public Project getProject() { return project; }

    public VirtualFile getFile() { return file; }

    public int getLine() { return line; }

    public int getColumn() { return column; }

    public int getOffset() { return offset; }

    public boolean canNavigate() { return file.isValid(); }

    /**
     * Only opens a text editor via FileEditorManager, unlike the platform, which also navigates to
     * directories and can open non-text editors.
     */
    public void navigate(boolean requestFocus) {
        FileEditorManager.getInstance(project).openTextEditor(this, requestFocus);
    }
}
