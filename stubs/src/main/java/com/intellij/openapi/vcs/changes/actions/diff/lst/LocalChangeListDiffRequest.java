// Stand-in for the IntelliJ Platform's LocalChangeListDiffRequest (called members only).
package com.intellij.openapi.vcs.changes.actions.diff.lst;

import com.intellij.diff.requests.DiffRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class LocalChangeListDiffRequest extends DiffRequest {
    private final Project project;
    private final VirtualFile virtualFile;

    public LocalChangeListDiffRequest(Project project, VirtualFile virtualFile) {
        this.project = project;
        this.virtualFile = virtualFile;
    }

    public Project getProject() {
        return project;
    }

    public VirtualFile getVirtualFile() {
        return virtualFile;
    }

    @Override
    public String getTitle() {
        return virtualFile.getName();
    }
}
