// Stand-in for the IntelliJ Platform's HighlightSeverity (called members only).
package com.intellij.lang.annotation;

/**
 * Unlike the IntelliJ Platform's class, this stub does not implement Comparable.
 */
public final class HighlightSeverity {
    public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);
    public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);
    public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
    public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

    public final String myName;
    public final int myVal;

    public HighlightSeverity(String name, int value) {
        myName = name;
        myVal = value;
    }

    @Override
    public String toString() {
        return myName;
    }
}
