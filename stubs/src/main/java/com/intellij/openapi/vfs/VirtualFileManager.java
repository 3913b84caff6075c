// Stand-in for the IntelliJ Platform's VirtualFileManager: file systems by protocol, refresh, and the
// VirtualFileListener list (events are delivered on the calling thread).
package com.intellij.openapi.vfs;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class VirtualFileManager {
    private static final Logger LOG = Logger.getInstance(VirtualFileManager.class);
    private static final VirtualFileManager INSTANCE = new VirtualFileManager();

    private final List<VirtualFileListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, VirtualFileSystem> fileSystems = new ConcurrentHashMap<>();

    public static VirtualFileManager getInstance() {
        return INSTANCE;
    }

    public VirtualFileSystem getFileSystem(String protocol) {
        if (LocalFileSystem.PROTOCOL.equals(protocol)) return LocalFileSystem.getInstance();
        return fileSystems.get(protocol);
    }

    /** Makes a non-local file system findable by its protocol (for the launcher). */
    public void registerFileSystem(VirtualFileSystem fileSystem) {
        fileSystems.put(fileSystem.getProtocol(), fileSystem);
    }

    public VirtualFile findFileByUrl(String url) {
        int sep = url.indexOf("://");
        if (sep < 0) return null;
        VirtualFileSystem fs = getFileSystem(url.substring(0, sep));
        return fs == null ? null : fs.findFileByPath(url.substring(sep + 3));
    }

    public VirtualFile refreshAndFindFileByUrl(String url) {
        int sep = url.indexOf("://");
        if (sep < 0) return null;
        VirtualFileSystem fs = getFileSystem(url.substring(0, sep));
        return fs == null ? null : fs.refreshAndFindFileByPath(url.substring(sep + 3));
    }

    public VirtualFile findFileByNioPath(Path path) {
        return LocalFileSystem.getInstance().findFileByNioFile(path);
    }

    public VirtualFile refreshAndFindFileByNioPath(Path path) {
        return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path);
    }

    public void addVirtualFileListener(VirtualFileListener listener) {
        listeners.add(listener);
    }

    public void addVirtualFileListener(VirtualFileListener listener, Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    public void removeVirtualFileListener(VirtualFileListener listener) {
        listeners.remove(listener);
    }

    public long syncRefresh() {
        LocalFileSystem.getInstance().refreshAll();
        return 0;
    }

    public long asyncRefresh(Runnable postAction) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            LocalFileSystem.getInstance().refreshAll();
            if (postAction != null) ApplicationManager.getApplication().invokeLater(postAction);
        });
        return 0;
    }

    public long asyncRefresh() {
        return asyncRefresh(null);
    }

    // ---- event delivery ----

    public void fire(Consumer<VirtualFileListener> event) {
        for (VirtualFileListener l : listeners) {
            try {
                event.accept(l);
            } catch (Throwable t) {
                LOG.error("VirtualFileListener failed", t);
            }
        }
    }

    public void fireFileCreated(Object requestor, VirtualFile file) {
        VirtualFileEvent e = new VirtualFileEvent(requestor, file, file.getParent(), 0, file.getModificationStamp());
        fire(l -> l.fileCreated(e));
    }

    public void fireBeforeFileDeletion(Object requestor, VirtualFile file) {
        VirtualFileEvent e = new VirtualFileEvent(requestor, file, file.getParent(), file.getModificationStamp(), 0);
        fire(l -> l.beforeFileDeletion(e));
    }

    public void fireFileDeleted(Object requestor, VirtualFile file, VirtualFile parent) {
        VirtualFileEvent e = new VirtualFileEvent(requestor, file, parent, file.getModificationStamp(), 0);
        fire(l -> l.fileDeleted(e));
    }

    public void fireBeforeContentsChange(Object requestor, VirtualFile file) {
        VirtualFileEvent e = new VirtualFileEvent(requestor, file, file.getParent(), file.getModificationStamp(), file.getModificationStamp());
        fire(l -> l.beforeContentsChange(e));
    }

    public void fireContentsChanged(Object requestor, VirtualFile file, long newModificationStamp) {
        VirtualFileEvent e = new VirtualFileEvent(requestor, file, file.getParent(), 0, newModificationStamp);
        fire(l -> l.contentsChanged(e));
    }
}
