// Stand-in for the IntelliJ Platform's local file system over java.io.File. One VirtualFile object per
// path while the file exists; refresh compares the disk with what was seen before and fires
// VirtualFileListener events (created / deleted / contents changed) through VirtualFileManager.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.impl.local.LocalVirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocalFileSystem extends VirtualFileSystem {
    public static final String PROTOCOL = "file";
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    private final ConcurrentHashMap<String, LocalVirtualFile> files = new ConcurrentHashMap<>();

    protected LocalFileSystem() {
    }

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    /** Absolute, '/'-separated, normalized, without a trailing slash. */
    public static String normalize(String path) {
        if (path.startsWith("file://")) path = path.substring("file://".length());
        String p = new File(path).getAbsoluteFile().toPath().normalize().toString().replace(File.separatorChar, '/');
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    @Override
    public String getProtocol() {
        return PROTOCOL;
    }

    @Override
    public VirtualFile findFileByPath(String path) {
        if (path == null || path.isEmpty()) return null;
        String p = normalize(path);
        LocalVirtualFile cached = files.get(p);
        if (cached != null && cached.isValid()) return cached;
        if (cached != null) files.remove(p, cached);
        // On a cache miss the disk is checked directly, so a file made outside the VFS is found
        // without a refresh and without any fileCreated event. The platform's findFileByPath can
        // miss such a file until the VFS is refreshed.
        File io = new File(p);
        if (!io.exists()) return null;
        return files.computeIfAbsent(p, k -> new LocalVirtualFile(this, k));
    }

    @Override
    public VirtualFile refreshAndFindFileByPath(String path) {
        if (path == null || path.isEmpty()) return null;
        String p = normalize(path);
        String parentPath = new File(p).getParent();
        if (parentPath != null) {
            LocalVirtualFile parent = files.get(normalize(parentPath));
            if (parent != null) refreshFile(parent, false);
        }
        LocalVirtualFile existing = files.get(p);
        if (existing != null) refreshFile(existing, false);
        return findFileByPath(p);
    }

    public VirtualFile findFileByIoFile(File file) {
        return findFileByPath(file.getPath());
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
        return refreshAndFindFileByPath(file.getPath());
    }

    public VirtualFile findFileByNioFile(Path file) {
        return findFileByPath(file.toString());
    }

    public VirtualFile refreshAndFindFileByNioFile(Path file) {
        return refreshAndFindFileByPath(file.toString());
    }

    public void refreshFiles(Iterable<? extends VirtualFile> files) {
        for (VirtualFile f : files) f.refresh(false, false);
    }

    public void refreshIoFiles(Iterable<? extends File> files) {
        for (File f : files) refreshAndFindFileByIoFile(f);
    }

    /**
     * The asynchronous flag is ignored: every cached file is refreshed at once on the calling
     * thread, unlike the platform, where an asynchronous refresh runs later in the background.
     */
    @Override
    public void refresh(boolean asynchronous) {
        refreshAll();
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    // ---- refresh: compare the disk with what was seen before ----

    /** Refreshes every file seen so far, parents first. */
    public void refreshAll() {
        List<LocalVirtualFile> list = new ArrayList<>(files.values());
        list.sort(Comparator.comparing(LocalVirtualFile::getPath));
        for (LocalVirtualFile f : list) {
            if (f.isValid()) refreshFile(f, false);
        }
    }

    /**
     * Changes found here go straight to VirtualFileManager's listeners, one call per change, on
     * the calling thread, rather than as the batched VFS events the platform delivers.
     */
    public synchronized void refreshFile(LocalVirtualFile file, boolean recursive) {
        if (!file.isValid()) return;
        File io = file.getIoFile();
        if (!io.exists()) {
            fileGone(file, null);
            return;
        }
        if (!file.isDirectory()) {
            if (file.updateStamp()) {
                VirtualFileManager.getInstance().fireContentsChanged(null, file, file.getModificationStamp());
            }
            return;
        }
        Set<String> known = file.knownChildren();
        if (known == null) return;
        String[] names = io.list();
        Set<String> now = names == null ? Set.of() : new HashSet<>(Arrays.asList(names));
        for (String name : now) {
            if (!known.contains(name)) {
                VirtualFile child = findFileByPath(file.getPath() + "/" + name);
                if (child != null) VirtualFileManager.getInstance().fireFileCreated(null, child);
            }
        }
        for (String name : known) {
            if (!now.contains(name)) {
                LocalVirtualFile child = files.get(file.getPath() + "/" + name);
                if (child != null) fileGone(child, null);
                else VirtualFileManager.getInstance().fireFileDeleted(null, new LocalVirtualFile(this, file.getPath() + "/" + name), file);
            }
        }
        file.setKnownChildren(now);
        if (recursive) {
            for (String name : now) {
                LocalVirtualFile child = files.get(file.getPath() + "/" + name);
                if (child != null) refreshFile(child, true);
            }
        }
    }

    /** Marks the file (and what was seen below it) invalid and fires fileDeleted. */
    public void fileGone(LocalVirtualFile file, Object requestor) {
        VirtualFile parent = file.getParent();
        String prefix = file.getPath() + "/";
        files.entrySet().removeIf(e -> {
            if (e.getKey().startsWith(prefix)) {
                e.getValue().invalidate();
                return true;
            }
            return false;
        });
        files.remove(file.getPath(), file);
        if (parent instanceof LocalVirtualFile lp && lp.knownChildren() != null) lp.knownChildren().remove(file.getName());
        VirtualFileManager.getInstance().fireFileDeleted(requestor, file, parent);
        file.invalidate();
    }

    /** Forgets cached objects below a path (after a rename or move). */
    public void forgetBelow(String path) {
        String prefix = path + "/";
        files.entrySet().removeIf(e -> {
            if (e.getKey().startsWith(prefix)) {
                e.getValue().invalidate();
                return true;
            }
            return false;
        });
    }

    public void rekey(LocalVirtualFile file, String oldPath) {
        files.remove(oldPath, file);
        files.put(file.getPath(), file);
    }

    // ---- changes made through the VFS ----

    @Override
    public void deleteFile(Object requestor, VirtualFile vFile) throws IOException {
        File io = new File(vFile.getPath());
        VirtualFileManager.getInstance().fireBeforeFileDeletion(requestor, vFile);
        deleteRecursively(io.toPath());
        if (vFile instanceof LocalVirtualFile l) fileGone(l, requestor);
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (Files.isDirectory(path) && !Files.isSymbolicLink(path)) {
            try (var stream = Files.list(path)) {
                for (Path p : stream.toList()) deleteRecursively(p);
            }
        }
        Files.deleteIfExists(path);
    }

    @Override
    public void moveFile(Object requestor, VirtualFile vFile, VirtualFile newParent) throws IOException {
        if (!(vFile instanceof LocalVirtualFile file)) throw new IOException("Not a local file: " + vFile);
        VirtualFile oldParent = vFile.getParent();
        String oldPath = file.getPath();
        String newPath = newParent.getPath() + "/" + file.getName();
        VirtualFileMoveEvent before = new VirtualFileMoveEvent(requestor, vFile, oldParent, newParent);
        VirtualFileManager.getInstance().fire(l -> l.beforeFileMovement(before));
        Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE);
        forgetBelow(oldPath);
        file.setPath(newPath);
        rekey(file, oldPath);
        if (oldParent instanceof LocalVirtualFile lp && lp.knownChildren() != null) lp.knownChildren().remove(file.getName());
        if (newParent instanceof LocalVirtualFile np && np.knownChildren() != null) np.knownChildren().add(file.getName());
        VirtualFileMoveEvent event = new VirtualFileMoveEvent(requestor, vFile, oldParent, newParent);
        VirtualFileManager.getInstance().fire(l -> l.fileMoved(event));
    }

    @Override
    public void renameFile(Object requestor, VirtualFile vFile, String newName) throws IOException {
        if (!(vFile instanceof LocalVirtualFile file)) throw new IOException("Not a local file: " + vFile);
        String oldName = file.getName();
        String oldPath = file.getPath();
        String newPath = new File(oldPath).getParent().replace(File.separatorChar, '/') + "/" + newName;
        VirtualFilePropertyEvent before = new VirtualFilePropertyEvent(requestor, vFile, VirtualFile.PROP_NAME, oldName, newName);
        VirtualFileManager.getInstance().fire(l -> l.beforePropertyChange(before));
        Files.move(Path.of(oldPath), Path.of(newPath));
        forgetBelow(oldPath);
        file.setPath(newPath);
        rekey(file, oldPath);
        if (file.getParent() instanceof LocalVirtualFile lp && lp.knownChildren() != null) {
            lp.knownChildren().remove(oldName);
            lp.knownChildren().add(newName);
        }
        VirtualFilePropertyEvent event = new VirtualFilePropertyEvent(requestor, vFile, VirtualFile.PROP_NAME, oldName, newName);
        VirtualFileManager.getInstance().fire(l -> l.propertyChanged(event));
    }

    @Override
    public VirtualFile createChildFile(Object requestor, VirtualFile vDir, String fileName) throws IOException {
        File io = new File(vDir.getPath(), fileName);
        if (!io.createNewFile()) throw new IOException("File already exists: " + io);
        return created(requestor, vDir, io);
    }

    @Override
    public VirtualFile createChildDirectory(Object requestor, VirtualFile vDir, String dirName) throws IOException {
        File io = new File(vDir.getPath(), dirName);
        if (!io.mkdir()) throw new IOException("Cannot create directory: " + io);
        return created(requestor, vDir, io);
    }

    @Override
    public VirtualFile copyFile(Object requestor, VirtualFile virtualFile, VirtualFile newParent, String copyName) throws IOException {
        File io = new File(newParent.getPath(), copyName);
        Files.copy(Path.of(virtualFile.getPath()), io.toPath());
        return created(requestor, newParent, io);
    }

    private VirtualFile created(Object requestor, VirtualFile parent, File io) throws IOException {
        VirtualFile file = findFileByIoFile(io);
        if (file == null) throw new IOException("Cannot find created file: " + io);
        if (parent instanceof LocalVirtualFile lp && lp.knownChildren() != null) lp.knownChildren().add(io.getName());
        VirtualFileManager.getInstance().fireFileCreated(requestor, file);
        return file;
    }
}
