// Stand-in for JediTerm's LinesBuffer (called members only).
package com.jediterm.terminal.model;

import java.util.ArrayList;
import java.util.List;

public class LinesBuffer {
    private final List<String> lines = new ArrayList<>();

    public synchronized int getLineCount() {
        return lines.size();
    }

    public synchronized String getLineText(int index) {
        return lines.get(index);
    }

    synchronized void add(String line, int maxLines) {
        lines.add(line);
        if (lines.size() > maxLines) lines.subList(0, lines.size() - maxLines).clear();
    }

    synchronized void set(List<String> newLines) {
        lines.clear();
        lines.addAll(newLines);
    }
}
