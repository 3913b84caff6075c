// Stand-in for JediTerm's TerminalTextBuffer (called members only).
package com.jediterm.terminal.model;

import java.util.List;

/** Finished lines go to the history; the screen holds the line still being written, if any. */
public class TerminalTextBuffer {
    private static final int MAX_HISTORY_LINES = 5000;

    private final LinesBuffer history = new LinesBuffer();
    private final LinesBuffer screen = new LinesBuffer();
    private final StringBuilder current = new StringBuilder();

    public LinesBuffer getHistoryBuffer() {
        return history;
    }

    public LinesBuffer getScreenBuffer() {
        return screen;
    }

    /** Adds terminal output; carriage returns are dropped. */
    public synchronized void writeOutput(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                history.add(current.toString(), MAX_HISTORY_LINES);
                current.setLength(0);
            } else if (c != '\r') {
                current.append(c);
            }
        }
        screen.set(current.length() == 0 ? List.of() : List.of(current.toString()));
    }
}
