// Stand-in for the IntelliJ Platform's EditorSettings (called members only).
package com.intellij.openapi.editor;

public interface EditorSettings {
    boolean isLineNumbersShown();

    void setLineNumbersShown(boolean value);

    boolean isFoldingOutlineShown();

    void setFoldingOutlineShown(boolean value);

    boolean isUseSoftWraps();

    void setUseSoftWraps(boolean value);

    void setLineMarkerAreaShown(boolean value);

    void setGutterIconsShown(boolean value);

    void setAdditionalLinesCount(int value);

    void setAdditionalColumnsCount(int value);

    void setCaretRowShown(boolean value);

    void setRightMarginShown(boolean value);
}
