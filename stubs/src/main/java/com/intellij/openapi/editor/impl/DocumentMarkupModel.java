// Stand-in for the IntelliJ Platform's DocumentMarkupModel: one markup model per document.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;

public final class DocumentMarkupModel {
    /**
     * The project argument is ignored: one model per document, unlike the platform's per-project
     * models.
     */
    private static final Map<Document, MarkupModel> MODELS = new WeakHashMap<>();

    private DocumentMarkupModel() {}

    public static MarkupModel forDocument(Document document, Project project, boolean create) {
        synchronized (MODELS) {
            MarkupModel model = MODELS.get(document);
            if (model == null && create) {
                model = new MarkupModelImpl(document);
                MODELS.put(document, model);
            }
            return model;
        }
    }
}
