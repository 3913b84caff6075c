// Stand-in for the IntelliJ Platform's UnknownFileType (binary files).
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

/**
 * Returns a null icon here, while the platform's unknown type has its own icon.
 */
public final class UnknownFileType implements FileType {
    public static final UnknownFileType INSTANCE = new UnknownFileType();

    private UnknownFileType() {}

    @Override public String getName() { return "UNKNOWN"; }

    @Override public String getDescription() { return "Unknown"; }

    @Override public String getDefaultExtension() { return ""; }

    @Override public Icon getIcon() { return null; }

    @Override public boolean isBinary() { return true; }

    @Override public String toString() { return getName(); }
}
