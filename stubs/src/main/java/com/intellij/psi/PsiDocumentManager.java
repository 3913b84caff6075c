// Stand-in for the IntelliJ Platform's PsiDocumentManager (called members only).
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

/** The stand-in PSI is read from the document each time, so there is nothing to commit. */
public final class PsiDocumentManager {
    private static final PsiDocumentManager INSTANCE = new PsiDocumentManager();

    private PsiDocumentManager() {
    }

    public static PsiDocumentManager getInstance(Project project) {
        return INSTANCE;
    }

    public Document getDocument(PsiFile file) {
        return file.getVirtualFile() == null ? null : FileDocumentManager.getInstance().getDocument(file.getVirtualFile());
    }

    public void commitDocument(Document document) {
    }
}
