// Stand-in for the IntelliJ Platform's IconLoader: loads PNG/GIF/JPEG resources with ImageIcon;
// other formats (e.g. SVG) and missing resources give a blank 16x16 icon.
package com.intellij.openapi.util;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

public final class IconLoader {
    private IconLoader() {}

    public static Icon getIcon(String path, Class<?> aClass) {
        String p = path.startsWith("/") ? path : "/" + path;
        URL url = aClass.getResource(p);
        if (url != null && !p.toLowerCase().endsWith(".svg")) {
            try {
                return new ImageIcon(url);
            } catch (RuntimeException ignored) {
                // fall through to the blank icon
            }
        }
        return new BlankIcon(path);
    }

    public static Icon getIcon(String path, ClassLoader classLoader) {
        return new BlankIcon(path);
    }

    private record BlankIcon(String path) implements Icon {
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {}

        @Override public int getIconWidth() { return 16; }

        @Override public int getIconHeight() { return 16; }

        @Override public String toString() { return "Icon(" + path + ")"; }
    }
}
