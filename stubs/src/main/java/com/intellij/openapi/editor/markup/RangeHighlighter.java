// Stand-in for the IntelliJ Platform's RangeHighlighter (called members only).
package com.intellij.openapi.editor.markup;

public interface RangeHighlighter {
    int getStartOffset();

    int getEndOffset();

    int getLayer();

    HighlighterTargetArea getTargetArea();

    TextAttributes getTextAttributes();

    Object getErrorStripeTooltip();

    void setErrorStripeTooltip(Object tooltipObject);

    boolean isValid();

    void dispose();
}
