// Stand-in helper: a text or binary file type known by name (the IDE has one class per language).
package com.intellij.openapi.fileTypes.impl;

import com.intellij.openapi.fileTypes.FileType;

import javax.swing.Icon;

public final class NamedFileType implements FileType {
    private final String name;
    private final String defaultExtension;
    private final boolean binary;

    public NamedFileType(String name, String defaultExtension, boolean binary) {
        this.name = name;
        this.defaultExtension = defaultExtension;
        this.binary = binary;
    }

    @Override public String getName() { return name; }

    @Override public String getDescription() { return name; }

    @Override public String getDefaultExtension() { return defaultExtension; }

    @Override public Icon getIcon() { return null; }

    @Override public boolean isBinary() { return binary; }

    @Override public String toString() { return name; }
}
