// Stand-in for the IntelliJ Platform's EditorFactory: creates documents and editors, keeps the list of
// live editors, the listeners added through the event multicaster and the factory listeners.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorFactory {
    private static final EditorFactory INSTANCE = new EditorFactory();

    private final List<Editor> editors = new CopyOnWriteArrayList<>();
    private final List<DocumentListener> documentListeners = new CopyOnWriteArrayList<>();
    private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
    private final List<CaretListener> caretListeners = new CopyOnWriteArrayList<>();
    private final List<EditorFactoryListener> factoryListeners = new CopyOnWriteArrayList<>();
    private final EditorEventMulticaster multicaster = new EditorEventMulticaster() {
        @Override
        public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
            documentListeners.add(listener);
            Disposer.register(parentDisposable, () -> documentListeners.remove(listener));
        }

        @Override
        public void addSelectionListener(SelectionListener listener, Disposable parentDisposable) {
            selectionListeners.add(listener);
            Disposer.register(parentDisposable, () -> selectionListeners.remove(listener));
        }

        @Override
        public void addCaretListener(CaretListener listener, Disposable parentDisposable) {
            caretListeners.add(listener);
            Disposer.register(parentDisposable, () -> caretListeners.remove(listener));
        }
    };

    public static EditorFactory getInstance() {
        return INSTANCE;
    }

    public Document createDocument(CharSequence text) {
        return new DocumentImpl(text);
    }

    public Editor createEditor(Document document) {
        return createEditor(document, null, null, false);
    }

    public Editor createEditor(Document document, Project project) {
        return createEditor(document, project, null, false);
    }

    public Editor createEditor(Document document, Project project, FileType fileType, boolean isViewer) {
        // The file type argument is ignored here and is never passed to the new editor, while the
        // platform uses it to set up highlighting for that editor.
        EditorImpl editor = new EditorImpl(document, project, FileDocumentManager.getInstance().getFile(document), isViewer);
        // Unlike the platform, which tells its EditorFactoryListener instances when an editor is
        // created, this stub notifies factory listeners only from releaseEditor.
        editors.add(editor);
        return editor;
    }

    public Editor createViewer(Document document, Project project) {
        return createEditor(document, project, null, true);
    }

    public Editor createViewer(Document document) {
        return createEditor(document, null, null, true);
    }

    public void releaseEditor(Editor editor) {
        editors.remove(editor);
        if (editor instanceof EditorImpl impl) impl.release();
        for (EditorFactoryListener listener : factoryListeners) listener.editorReleased(new EditorFactoryEvent(editor));
    }

    public void addEditorFactoryListener(EditorFactoryListener listener, Disposable parentDisposable) {
        factoryListeners.add(listener);
        Disposer.register(parentDisposable, () -> factoryListeners.remove(listener));
    }

    public Editor[] getAllEditors() {
        return editors.toArray(new Editor[0]);
    }

    public Editor[] getEditors(Document document) {
        return editors.stream().filter(e -> e.getDocument() == document).toArray(Editor[]::new);
    }

    public Editor[] getEditors(Document document, Project project) {
        return editors.stream().filter(e -> e.getDocument() == document && (project == null || e.getProject() == project)).toArray(Editor[]::new);
    }

    public EditorEventMulticaster getEventMulticaster() {
        return multicaster;
    }

    /** Listeners added through the multicaster (used by the stand-in's documents and editors). */
    public List<DocumentListener> documentListeners() {
        return documentListeners;
    }

    public List<SelectionListener> selectionListeners() {
        return selectionListeners;
    }

    public List<CaretListener> caretListeners() {
        return caretListeners;
    }
}
