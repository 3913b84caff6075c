// Stand-in for the IntelliJ Platform's DiffContentFactory (called members only).
package com.intellij.diff;

import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.contents.DocumentContentBase;
import com.intellij.diff.contents.FileDocumentContentImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class DiffContentFactory {
    private static final DiffContentFactory INSTANCE = new DiffContentFactory();

    private DiffContentFactory() {
    }

    public static DiffContentFactory getInstance() {
        return INSTANCE;
    }

    /** A file's document gives a file content; any other document a plain one. */
    public DocumentContent create(Project project, Document document) {
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        return file != null ? new FileDocumentContentImpl(project, document, file) : new DocumentContentBase(project, document) { };
    }

    public DocumentContent create(Project project, String text, FileType type) {
        // The file type is ignored, so the content has none, unlike the platform, which uses it
        // for highlighting.
        return new DocumentContentBase(project, EditorFactory.getInstance().createDocument(text)) { };
    }

    public DocumentContent create(String text, FileType type) {
        return create(null, text, type);
    }
}
