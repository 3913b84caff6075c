// Stand-in for the IntelliJ Platform's HighlightInfo (called members only).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.markup.RangeHighlighter;

/** No code analysis runs here, so no highlight info is ever made. */
public final class HighlightInfo {
    private final HighlightSeverity severity;
    private final int startOffset;
    private final String description;
    private final String toolTip;
    private final String text;

    private HighlightInfo(HighlightSeverity severity, int startOffset, String description, String toolTip, String text) {
        this.severity = severity;
        this.startOffset = startOffset;
        this.description = description;
        this.toolTip = toolTip;
        this.text = text;
    }

    /**
     * Always null in this stub. The IntelliJ Platform returns the HighlightInfo held as the
     * highlighter's error-stripe tooltip, else null.
     */
    public static HighlightInfo fromRangeHighlighter(RangeHighlighter highlighter) {
        return null;
    }

    public HighlightSeverity getSeverity() {
        return severity;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public String getDescription() {
        return description;
    }

    public String getToolTip() {
        return toolTip;
    }

    public String getText() {
        return text;
    }
}
