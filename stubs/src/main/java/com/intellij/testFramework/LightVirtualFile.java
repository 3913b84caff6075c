// Stand-in for the IntelliJ Platform's LightVirtualFile (called members only): an in-memory file.
package com.intellij.testFramework;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.StandardCharsets;

public class LightVirtualFile extends VirtualFile {
    private final String name;
    private final FileType fileType;
    private final CharSequence content;

    public LightVirtualFile(String name) {
        this(name, null, "");
    }

    public LightVirtualFile(String name, FileType fileType, CharSequence content) {
        this.name = name;
        this.fileType = fileType;
        this.content = content;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FileType getFileType() {
        return fileType != null ? fileType : super.getFileType();
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public byte[] contentsToByteArray() {
        return content.toString().getBytes(StandardCharsets.UTF_8);
    }
}
