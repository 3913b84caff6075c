// Stand-in for the IntelliJ Platform's FileEditorManager: records the open files and their editors
// (a text editor on the file's document, and/or editors of the registered FileEditorProviders that
// accept the file), tracks the selected file and publishes FileEditorManagerListener events on the
// project's message bus.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileEditorManagerImpl extends FileEditorManager implements Disposable {
    private static final Logger LOG = Logger.getInstance(FileEditorManagerImpl.class);
    private static final List<FileEditorProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private final Project project;
    private final Map<VirtualFile, List<Opened>> open = new LinkedHashMap<>();
    private VirtualFile selected;

    private record Opened(FileEditor editor, FileEditorProvider provider) {}

    public FileEditorManagerImpl(Project project) {
        this.project = project;
    }

    /** Registers a FileEditorProvider (plugin.xml fileEditorProvider), for every project. */
    public static void registerFileEditorProvider(FileEditorProvider provider) {
        PROVIDERS.add(provider);
    }

    public static List<FileEditorProvider> getFileEditorProviders() {
        return List.copyOf(PROVIDERS);
    }

    @Override
    public Project getProject() {
        return project;
    }

    private FileEditorManagerListener publisher() {
        return project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER);
    }

    private FileEditorManagerListener.Before beforePublisher() {
        return project.getMessageBus().syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER);
    }

    @Override
    public FileEditor[] openFile(VirtualFile file, boolean focusEditor, boolean searchForOpen) {
        boolean opened = false;
        synchronized (this) {
            if (!open.containsKey(file)) opened = true;
        }
        if (opened) {
            beforePublisher().beforeFileOpened(this, file);
            List<Opened> editors = createEditors(file);
            synchronized (this) {
                open.put(file, editors);
            }
            publisher().fileOpened(this, file);
        }
        select(file);
        return getEditors(file);
    }

    private List<Opened> createEditors(VirtualFile file) {
        List<Opened> custom = new ArrayList<>();
        boolean hideDefault = false;
        boolean before = false;
        for (FileEditorProvider provider : PROVIDERS) {
            try {
                if (!provider.accept(project, file)) continue;
                FileEditor editor = provider.createEditor(project, file);
                FileEditorPolicy policy = provider.getPolicy();
                if (policy == FileEditorPolicy.HIDE_OTHER_EDITORS) {
                    custom.forEach(o -> dispose(o));
                    return new ArrayList<>(List.of(new Opened(editor, provider)));
                }
                if (policy == FileEditorPolicy.HIDE_DEFAULT_EDITOR) hideDefault = true;
                if (policy == FileEditorPolicy.PLACE_BEFORE_DEFAULT_EDITOR) before = true;
                custom.add(new Opened(editor, provider));
            } catch (Throwable t) {
                LOG.error("FileEditorProvider " + provider.getEditorTypeId() + " failed for " + file.getPath(), t);
            }
        }
        List<Opened> result = new ArrayList<>();
        Opened text = null;
        if (!hideDefault) {
            Document document = FileDocumentManager.getInstance().getDocument(file);
            if (document != null) text = new Opened(new TextEditorImpl(project, file, document), null);
        }
        if (text != null && !before) result.add(text);
        result.addAll(custom);
        if (text != null && before) result.add(text);
        return result;
    }

    private void select(VirtualFile file) {
        VirtualFile old;
        FileEditor oldEditor;
        synchronized (this) {
            old = selected;
            if (old == file) return;
            oldEditor = old == null ? null : first(old);
            selected = file;
        }
        publisher().selectionChanged(new FileEditorManagerEvent(this, old, oldEditor, file, file == null ? null : first(file)));
    }

    private synchronized FileEditor first(VirtualFile file) {
        List<Opened> list = open.get(file);
        return list == null || list.isEmpty() ? null : list.get(0).editor();
    }

    @Override
    public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
        openFile(descriptor.getFile(), focusEditor, true);
        for (FileEditor fe : getEditors(descriptor.getFile())) {
            if (fe instanceof TextEditor te) {
                Editor editor = te.getEditor();
                if (descriptor.getOffset() >= 0) {
                    // Only the caret moves; nothing is scrolled. The platform also scrolls the
                    // caret into view when it navigates to a descriptor.
                    editor.getCaretModel().moveToOffset(descriptor.getOffset());
                } else if (descriptor.getLine() >= 0) {
                    editor.getCaretModel().moveToLogicalPosition(new LogicalPosition(descriptor.getLine(), Math.max(0, descriptor.getColumn())));
                }
                return editor;
            }
        }
        return null;
    }

    @Override
    public void closeFile(VirtualFile file) {
        synchronized (this) {
            if (!open.containsKey(file)) return;
        }
        beforePublisher().beforeFileClosed(this, file);
        List<Opened> editors;
        VirtualFile next = null;
        boolean wasSelected;
        synchronized (this) {
            editors = open.remove(file);
            wasSelected = file.equals(selected);
            if (wasSelected) {
                for (VirtualFile f : open.keySet()) next = f;
            }
        }
        if (editors != null) editors.forEach(this::dispose);
        publisher().fileClosed(this, file);
        if (wasSelected) select(next);
    }

    private void dispose(Opened opened) {
        try {
            if (opened.provider() != null) opened.provider().disposeEditor(opened.editor());
            else Disposer.dispose(opened.editor());
        } catch (Throwable t) {
            LOG.warn("Disposing " + opened.editor() + " failed", t);
        }
    }

    @Override
    public synchronized boolean isFileOpen(VirtualFile file) {
        return open.containsKey(file);
    }

    @Override
    public synchronized VirtualFile[] getOpenFiles() {
        return open.keySet().toArray(new VirtualFile[0]);
    }

    @Override
    public synchronized VirtualFile[] getSelectedFiles() {
        return selected == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{selected};
    }

    @Override
    public Editor getSelectedTextEditor() {
        VirtualFile file;
        synchronized (this) {
            file = selected;
        }
        if (file == null) return null;
        for (FileEditor fe : getEditors(file)) {
            if (fe instanceof TextEditor te) return te.getEditor();
        }
        return null;
    }

    @Override
    public FileEditor getSelectedEditor() {
        VirtualFile file;
        synchronized (this) {
            file = selected;
        }
        return file == null ? null : first(file);
    }

    @Override
    public FileEditor getSelectedEditor(VirtualFile file) {
        return first(file);
    }

    @Override
    public FileEditor[] getSelectedEditors() {
        FileEditor editor = getSelectedEditor();
        return editor == null ? FileEditor.EMPTY_ARRAY : new FileEditor[]{editor};
    }

    @Override
    public synchronized FileEditor[] getEditors(VirtualFile file) {
        List<Opened> list = open.get(file);
        return list == null ? FileEditor.EMPTY_ARRAY : list.stream().map(Opened::editor).toArray(FileEditor[]::new);
    }

    @Override
    public FileEditor[] getAllEditors(VirtualFile file) {
        return getEditors(file);
    }

    @Override
    public synchronized FileEditor[] getAllEditors() {
        return open.values().stream().flatMap(List::stream).map(Opened::editor).toArray(FileEditor[]::new);
    }

    @Override
    public void dispose() {
        for (VirtualFile f : getOpenFiles()) {
            List<Opened> editors;
            synchronized (this) {
                editors = open.remove(f);
            }
            if (editors != null) editors.forEach(this::dispose);
        }
    }
}
