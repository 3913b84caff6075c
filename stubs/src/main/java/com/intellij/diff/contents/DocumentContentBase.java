// Stand-in for the IntelliJ Platform's DocumentContentBase (called members only).
package com.intellij.diff.contents;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

public abstract class DocumentContentBase implements DocumentContent {
    private final Project project;
    private final Document document;

    protected DocumentContentBase(Project project, Document document) {
        this.project = project;
        this.document = document;
    }

    @Override
    public Document getDocument() {
        return document;
    }

    public Project getProject() {
        return project;
    }
}
