// Stand-in for the IntelliJ Platform's FileDocumentManager: one Document per file, loaded from the
// file's content; saveDocument writes the text back. When a file changes on disk (VFS event) and its
// document has no unsaved changes, the document is reloaded.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDocumentManager {
    private static final Logger LOG = Logger.getInstance(FileDocumentManager.class);
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();

    private final Map<VirtualFile, Document> documents = new ConcurrentHashMap<>();
    private final Map<Document, VirtualFile> files = new ConcurrentHashMap<>();
    private final Map<Document, String> savedText = new ConcurrentHashMap<>();
    private volatile boolean saving;

    protected FileDocumentManager() {
        VirtualFileManager.getInstance().addVirtualFileListener(new VirtualFileListener() {
            @Override
            public void contentsChanged(VirtualFileEvent event) {
                if (saving) return;
                Document document = documents.get(event.getFile());
                if (document != null && !isDocumentUnsaved(document)) reloadFromDisk(document);
            }

            @Override
            public void fileDeleted(VirtualFileEvent event) {
                Document document = documents.remove(event.getFile());
                if (document != null) {
                    files.remove(document);
                    savedText.remove(document);
                }
            }
        });
    }

    public static FileDocumentManager getInstance() {
        return INSTANCE;
    }

    public Document getDocument(VirtualFile file) {
        Document cached = documents.get(file);
        if (cached != null) return cached;
        if (file.isDirectory() || file.getFileType().isBinary() || !file.isValid()) return null;
        String text;
        try {
            text = new String(file.contentsToByteArray(), file.getCharset() != null ? file.getCharset() : StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("Cannot load " + file.getPath(), e);
            return null;
        }
        synchronized (this) {
            cached = documents.get(file);
            if (cached != null) return cached;
            // Unlike the platform, which publishes fileContentLoaded when it first loads a
            // document for a file, this stub creates and caches the document without publishing
            // any event.
            DocumentImpl document = new DocumentImpl(text);
            if (!file.isWritable()) document.setReadOnly(true);
            documents.put(file, document);
            files.put(document, file);
            savedText.put(document, document.getText());
            return document;
        }
    }

    public Document getCachedDocument(VirtualFile file) {
        return documents.get(file);
    }

    public VirtualFile getFile(Document document) {
        return files.get(document);
    }

    public boolean isDocumentUnsaved(Document document) {
        String saved = savedText.get(document);
        return saved != null && !saved.equals(document.getText());
    }

    public boolean isFileModified(VirtualFile file) {
        Document document = documents.get(file);
        return document != null && isDocumentUnsaved(document);
    }

    public Document[] getUnsavedDocuments() {
        return documents.values().stream().filter(this::isDocumentUnsaved).toArray(Document[]::new);
    }

    public void saveDocument(Document document) {
        VirtualFile file = files.get(document);
        if (file == null || !isDocumentUnsaved(document)) return;
        ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentManagerListener.TOPIC).beforeDocumentSaving(document);
        String text = document.getText();
        saving = true;
        try {
            file.setBinaryContent(text.getBytes(file.getCharset() != null ? file.getCharset() : StandardCharsets.UTF_8));
            savedText.put(document, text);
        } catch (IOException e) {
            LOG.warn("Cannot save " + file.getPath(), e);
            return;
        } finally {
            saving = false;
        }
        ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentManagerListener.TOPIC).afterDocumentSaved(document);
    }

    /**
     * Here this is exactly saveDocument, so beforeDocumentSaving is still published. The
     * platform's version saves the text without the usual pre-save changes, such as stripping
     * trailing spaces.
     */
    public void saveDocumentAsIs(Document document) {
        saveDocument(document);
    }

    public void saveAllDocuments() {
        List<Document> unsaved = new ArrayList<>(List.of(getUnsavedDocuments()));
        if (unsaved.isEmpty()) return;
        ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentManagerListener.TOPIC).beforeAllDocumentsSaving();
        for (Document d : unsaved) saveDocument(d);
    }

    public void reloadFromDisk(Document document) {
        VirtualFile file = files.get(document);
        if (file == null) return;
        try {
            String text = new String(file.contentsToByteArray(), file.getCharset() != null ? file.getCharset() : StandardCharsets.UTF_8);
            boolean readOnly = !document.isWritable();
            if (readOnly) document.setReadOnly(false);
            document.setText(text);
            if (readOnly) document.setReadOnly(true);
            savedText.put(document, document.getText());
            ApplicationManager.getApplication().getMessageBus().syncPublisher(FileDocumentManagerListener.TOPIC).fileContentReloaded(file, document);
        } catch (IOException e) {
            LOG.warn("Cannot reload " + file.getPath(), e);
        }
    }

    public void reloadFiles(VirtualFile... files) {
        for (VirtualFile f : files) {
            Document document = documents.get(f);
            if (document != null) reloadFromDisk(document);
        }
    }
}
