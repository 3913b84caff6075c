// Stand-in for the IntelliJ Platform's PlainTextFileType (called members only).
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

/**
 * Returns a null icon here, while the platform's plain-text type has a text-file icon.
 */
public final class PlainTextFileType implements FileType {
    public static final PlainTextFileType INSTANCE = new PlainTextFileType();

    private PlainTextFileType() {}

    @Override public String getName() { return "PLAIN_TEXT"; }

    @Override public String getDescription() { return "Plain text"; }

    @Override public String getDefaultExtension() { return "txt"; }

    @Override public Icon getIcon() { return null; }

    @Override public boolean isBinary() { return false; }

    @Override public String toString() { return getName(); }
}
