// Stand-in for the IntelliJ Platform's PsiFile (called members only).
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
    Language getLanguage();

    VirtualFile getVirtualFile();
}
