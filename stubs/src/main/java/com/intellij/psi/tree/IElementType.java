// Stand-in for the IntelliJ Platform's IElementType (called members only).
package com.intellij.psi.tree;

public class IElementType {
    private final String debugName;

    public IElementType(String debugName) {
        this.debugName = debugName;
    }

    @Override
    public String toString() {
        return debugName;
    }
}
