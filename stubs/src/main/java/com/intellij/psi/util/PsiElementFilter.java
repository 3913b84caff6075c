// Stand-in for the IntelliJ Platform's PsiElementFilter (called members only).
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

@FunctionalInterface
public interface PsiElementFilter {
    boolean isAccepted(PsiElement element);
}
