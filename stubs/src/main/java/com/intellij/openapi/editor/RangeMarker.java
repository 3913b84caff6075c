// Stand-in for the IntelliJ Platform's RangeMarker (called members only).
package com.intellij.openapi.editor;

import com.intellij.openapi.util.UserDataHolder;

public interface RangeMarker extends UserDataHolder {
    Document getDocument();

    int getStartOffset();

    int getEndOffset();

    boolean isValid();

    void setGreedyToLeft(boolean greedy);

    void setGreedyToRight(boolean greedy);

    void dispose();
}
