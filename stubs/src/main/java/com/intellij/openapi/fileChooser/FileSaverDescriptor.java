// Stand-in for the IntelliJ Platform's FileSaverDescriptor (called members only).
package com.intellij.openapi.fileChooser;

import java.util.List;

public class FileSaverDescriptor extends FileChooserDescriptor {
    private final List<String> extensions;

    public FileSaverDescriptor(String title, String description, String... extensions) {
        super(true, false, false, false, false, false);
        setTitle(title);
        setDescription(description);
        this.extensions = List.of(extensions);
    }

    public String[] getFileExtensions() {
        return extensions.toArray(new String[0]);
    }
}
