// Stand-in for the IntelliJ Platform's FileStatusManager: IGNORED for files git ignores, otherwise
// the status from ChangeListManager's changes (NOT_CHANGED when none).
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.VirtualFile;

public class FileStatusManager {
    private final Project project;

    private FileStatusManager(Project project) {
        this.project = project;
    }

    /**
     * Each call builds a new manager, and getStatus asks git anew, where the platform keeps one
     * cached FileStatusManager service per project.
     */
    public static FileStatusManager getInstance(Project project) {
        return new FileStatusManager(project);
    }

    public FileStatus getStatus(VirtualFile file) {
        ChangeListManager changes = ChangeListManager.getInstance(project);
        if (changes.isIgnoredFile(file)) return FileStatus.IGNORED;
        Change change = changes.getChange(file);
        if (change == null) return FileStatus.NOT_CHANGED;
        return switch (change.getType()) {
            case NEW -> FileStatus.ADDED;
            case DELETED -> FileStatus.DELETED;
            default -> FileStatus.MODIFIED;
        };
    }
}
