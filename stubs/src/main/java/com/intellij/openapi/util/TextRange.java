// Stand-in for the IntelliJ Platform's TextRange (called members only).
package com.intellij.openapi.util;

public class TextRange {
    private final int startOffset;
    private final int endOffset;

    /**
     * Accepts any offsets, unlike the platform's TextRange, which rejects negative or reversed
     * ranges.
     */
    public TextRange(int startOffset, int endOffset) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public static TextRange create(int startOffset, int endOffset) {
        return new TextRange(startOffset, endOffset);
    }

    public final int getStartOffset() { return startOffset; }

    public final int getEndOffset() { return endOffset; }

    public final int getLength() { return endOffset - startOffset; }

    public boolean isEmpty() { return startOffset >= endOffset; }

    public String substring(String str) { return str.substring(startOffset, endOffset); }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextRange r && r.startOffset == startOffset && r.endOffset == endOffset;
    }

    @Override
    public int hashCode() { return startOffset * 31 + endOffset; }

    @Override
    public String toString() { return "(" + startOffset + "," + endOffset + ")"; }
}
