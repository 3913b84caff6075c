// Stand-in for the IntelliJ Platform's ASTNode (called members only).
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface ASTNode {
    IElementType getElementType();
}
