// Stand-in for the IntelliJ Platform's PsiManager (called members only).
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class PsiManager {
    private static final PsiManager INSTANCE = new PsiManager();

    private PsiManager() {
    }

    public static PsiManager getInstance(Project project) {
        return INSTANCE;
    }

    /** A file's PSI, made by {@link LineScanPsiFile}; null for directories and missing files. */
    public PsiFile findFile(VirtualFile file) {
        if (file == null || file.isDirectory() || !file.exists()) return null;
        return new LineScanPsiFile(file);
    }
}
