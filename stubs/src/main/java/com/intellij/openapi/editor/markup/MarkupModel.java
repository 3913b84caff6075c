// Stand-in for the IntelliJ Platform's MarkupModel (called members only).
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Document;

public interface MarkupModel {
    Document getDocument();

    RangeHighlighter[] getAllHighlighters();

    RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes textAttributes, HighlighterTargetArea targetArea);

    RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes textAttributes);

    void removeHighlighter(RangeHighlighter rangeHighlighter);

    void removeAllHighlighters();
}
