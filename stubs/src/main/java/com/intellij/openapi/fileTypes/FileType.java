// Stand-in for the IntelliJ Platform's FileType (called members only).
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public interface FileType {
    FileType[] EMPTY_ARRAY = new FileType[0];

    String getName();

    String getDescription();

    String getDefaultExtension();

    Icon getIcon();

    boolean isBinary();
}
