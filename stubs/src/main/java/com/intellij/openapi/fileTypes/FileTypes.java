// Stand-in for the IntelliJ Platform's FileTypes (called members only).
package com.intellij.openapi.fileTypes;

public interface FileTypes {
    FileType PLAIN_TEXT = PlainTextFileType.INSTANCE;
    FileType UNKNOWN = UnknownFileType.INSTANCE;
}
