// Stand-in for the IntelliJ Platform's local VirtualFile: a java.io.File path.
package com.intellij.openapi.vfs.impl.local;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocalVirtualFile extends VirtualFile {
    private final LocalFileSystem fileSystem;
    private volatile String path;
    private volatile boolean valid = true;
    private volatile long seenTimeStamp;
    private volatile long seenLength;
    private volatile long modificationStamp;
    private volatile Set<String> knownChildren;

    public LocalVirtualFile(LocalFileSystem fileSystem, String path) {
        this.fileSystem = fileSystem;
        this.path = path;
        File io = getIoFile();
        this.seenTimeStamp = io.lastModified();
        this.seenLength = io.length();
        this.modificationStamp = seenTimeStamp;
    }

    public File getIoFile() {
        return new File(path);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void invalidate() {
        valid = false;
    }

    /** Names of the children listed so far, or null when the directory was never listed. */
    public Set<String> knownChildren() {
        return knownChildren;
    }

    public void setKnownChildren(Set<String> names) {
        Set<String> set = Collections.newSetFromMap(new ConcurrentHashMap<>());
        set.addAll(names);
        knownChildren = set;
    }

    /** Re-reads time stamp and length; true when they changed since last seen. */
    public boolean updateStamp() {
        File io = getIoFile();
        long ts = io.lastModified();
        long len = io.length();
        if (ts == seenTimeStamp && len == seenLength) return false;
        seenTimeStamp = ts;
        seenLength = len;
        modificationStamp++;
        return true;
    }

    @Override
    public String getName() {
        int slash = path.lastIndexOf('/');
        return slash < 0 || path.length() == 1 ? path : path.substring(slash + 1);
    }

    @Override
    public VirtualFileSystem getFileSystem() {
        return fileSystem;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getUrl() {
        return "file://" + path;
    }

    @Override
    public boolean isDirectory() {
        return getIoFile().isDirectory();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean exists() {
        return valid && getIoFile().exists();
    }

    @Override
    public boolean isWritable() {
        return getIoFile().canWrite();
    }

    @Override
    public void setWritable(boolean writable) throws IOException {
        if (!getIoFile().setWritable(writable)) throw new IOException("Cannot change write access of " + path);
    }

    @Override
    public boolean isInLocalFileSystem() {
        return true;
    }

    @Override
    public VirtualFile getParent() {
        String parent = getIoFile().getParent();
        return parent == null ? null : fileSystem.findFileByPath(parent);
    }

    @Override
    public VirtualFile[] getChildren() {
        String[] names = getIoFile().list();
        if (names == null) return EMPTY_ARRAY;
        Arrays.sort(names);
        if (knownChildren == null) setKnownChildren(new HashSet<>(Arrays.asList(names)));
        return Arrays.stream(names)
            .map(n -> fileSystem.findFileByPath(path + "/" + n))
            .filter(f -> f != null)
            .toArray(VirtualFile[]::new);
    }

    @Override
    public VirtualFile findChild(String name) {
        if (name.contains("/")) return null;
        return fileSystem.findFileByPath(path + "/" + name);
    }

    @Override
    public byte[] contentsToByteArray() throws IOException {
        return Files.readAllBytes(getIoFile().toPath());
    }

    @Override
    public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
        VirtualFile self = this;
        return new ByteArrayOutputStream() {
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (closed) return;
                closed = true;
                VirtualFileManager.getInstance().fireBeforeContentsChange(requestor, self);
                Files.write(getIoFile().toPath(), toByteArray());
                if (newTimeStamp > 0) getIoFile().setLastModified(newTimeStamp);
                updateStamp();
                if (newModificationStamp >= 0) modificationStamp = newModificationStamp;
                VirtualFileManager.getInstance().fireContentsChanged(requestor, self, modificationStamp);
            }
        };
    }

    @Override
    public long getLength() {
        return getIoFile().length();
    }

    @Override
    public long getTimeStamp() {
        return getIoFile().lastModified();
    }

    @Override
    public long getModificationStamp() {
        return modificationStamp;
    }

    @Override
    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
        fileSystem.refreshFile(this, recursive);
        if (postRunnable != null) postRunnable.run();
    }

    @Override
    public String getCanonicalPath() {
        try {
            return getIoFile().getCanonicalPath().replace(File.separatorChar, '/');
        } catch (IOException e) {
            return path;
        }
    }
}
