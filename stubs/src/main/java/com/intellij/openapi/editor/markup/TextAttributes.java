// Stand-in for the IntelliJ Platform's TextAttributes (called members only).
package com.intellij.openapi.editor.markup;

import java.awt.Color;

public class TextAttributes {
    private Color foregroundColor;
    private Color backgroundColor;
    private int fontType;

    public TextAttributes() {
    }

    public Color getForegroundColor() { return foregroundColor; }

    public void setForegroundColor(Color color) { this.foregroundColor = color; }

    public Color getBackgroundColor() { return backgroundColor; }

    public void setBackgroundColor(Color color) { this.backgroundColor = color; }

    public int getFontType() { return fontType; }

    public void setFontType(int type) { this.fontType = type; }
}
