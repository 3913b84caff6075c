// Stand-in for the IntelliJ Platform's markup model: a list of range highlighters.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MarkupModelImpl implements MarkupModel {
    private final Document document;
    private final List<RangeHighlighter> highlighters = new CopyOnWriteArrayList<>();

    public MarkupModelImpl(Document document) {
        this.document = document;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public RangeHighlighter[] getAllHighlighters() {
        return highlighters.toArray(new RangeHighlighter[0]);
    }

    @Override
    public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes textAttributes, HighlighterTargetArea targetArea) {
        Highlighter h = new Highlighter(startOffset, endOffset, layer, textAttributes, targetArea);
        highlighters.add(h);
        return h;
    }

    @Override
    public RangeHighlighter addLineHighlighter(int line, int layer, TextAttributes textAttributes) {
        int start = document.getLineStartOffset(line);
        int end = document.getLineEndOffset(line);
        return addRangeHighlighter(start, end, layer, textAttributes, HighlighterTargetArea.LINES_IN_RANGE);
    }

    @Override
    public void removeHighlighter(RangeHighlighter rangeHighlighter) {
        highlighters.remove(rangeHighlighter);
        if (rangeHighlighter instanceof Highlighter h) h.valid = false;
    }

    @Override
    public void removeAllHighlighters() {
        for (RangeHighlighter h : highlighters) removeHighlighter(h);
    }

    private final class Highlighter implements RangeHighlighter {
        /**
         * Offsets are fixed at creation and do not move with document edits, unlike the platform's
         * highlighters, which track changes as range markers.
         */
        private final int start;
        private final int end;
        private final int layer;
        private final TextAttributes attributes;
        private final HighlighterTargetArea area;
        private Object tooltip;
        private volatile boolean valid = true;

        Highlighter(int start, int end, int layer, TextAttributes attributes, HighlighterTargetArea area) {
            this.start = start;
            this.end = end;
            this.layer = layer;
            this.attributes = attributes;
            this.area = area;
        }

        @Override public int getStartOffset() { return start; }

        @Override public int getEndOffset() { return end; }

        @Override public int getLayer() { return layer; }

        @Override public HighlighterTargetArea getTargetArea() { return area; }

        @Override public TextAttributes getTextAttributes() { return attributes; }

        @Override public Object getErrorStripeTooltip() { return tooltip; }

        @Override public void setErrorStripeTooltip(Object tooltipObject) { tooltip = tooltipObject; }

        @Override public boolean isValid() { return valid; }

        @Override public void dispose() { removeHighlighter(this); }
    }
}
