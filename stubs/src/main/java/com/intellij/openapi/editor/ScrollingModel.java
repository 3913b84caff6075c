// Stand-in for the IntelliJ Platform's ScrollingModel (called members only).
package com.intellij.openapi.editor;

public interface ScrollingModel {
    void scrollToCaret(ScrollType scrollType);

    void scrollTo(LogicalPosition pos, ScrollType scrollType);
}
