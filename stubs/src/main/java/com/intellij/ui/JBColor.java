// Stand-in for the IntelliJ Platform's JBColor (called members only).
package com.intellij.ui;

import java.awt.Color;

/** Always the light-theme colour. */
public class JBColor extends Color {
    public static final JBColor BLUE = new JBColor(Color.BLUE, new Color(0x589DF6));

    public JBColor(Color regular, Color dark) {
        super(regular.getRGB(), true);
    }
}
