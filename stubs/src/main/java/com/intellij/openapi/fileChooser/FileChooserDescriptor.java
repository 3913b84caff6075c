// Stand-in for the IntelliJ Platform's FileChooserDescriptor (called members only).
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
    private String title = "";
    private String description = "";

    /**
     * The six flags are ignored here; the platform keeps them to limit choosable files.
     */
    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                                 boolean chooseJarContents, boolean chooseMultiple) {
    }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public FileChooserDescriptor withTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public FileChooserDescriptor withDescription(String description) {
        this.description = description;
        return this;
    }
}
