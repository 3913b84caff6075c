// Stand-in for the IntelliJ Platform's PsiElement (called members only).
package com.intellij.psi;

import com.intellij.lang.ASTNode;

public interface PsiElement {
    String getText();

    PsiElement[] getChildren();

    ASTNode getNode();
}
