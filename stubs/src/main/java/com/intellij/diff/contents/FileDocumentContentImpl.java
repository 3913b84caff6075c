// Stand-in for the IntelliJ Platform's FileDocumentContentImpl (called members only).
package com.intellij.diff.contents;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class FileDocumentContentImpl extends DocumentContentBase {
    private final VirtualFile file;

    public FileDocumentContentImpl(Project project, Document document, VirtualFile file) {
        super(project, document);
        this.file = file;
    }

    public VirtualFile getFile() {
        return file;
    }
}
