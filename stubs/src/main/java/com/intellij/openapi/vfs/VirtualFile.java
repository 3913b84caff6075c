// Stand-in for the IntelliJ Platform's VirtualFile (called members only). Only getName() is abstract;
// the rest has defaults for an in-memory, read-only file, which LocalVirtualFile and LightVirtualFile override.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.UserDataHolderBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public abstract class VirtualFile extends UserDataHolderBase {
    public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];
    public static final String PROP_NAME = "name";
    public static final String PROP_WRITABLE = "writable";
    public static final String PROP_ENCODING = "encoding";

    protected VirtualFile() {
    }

    public abstract String getName();

    public VirtualFileSystem getFileSystem() {
        return null;
    }

    public String getPath() {
        VirtualFile parent = getParent();
        return parent == null ? getName() : parent.getPath() + "/" + getName();
    }

    public String getUrl() {
        VirtualFileSystem fs = getFileSystem();
        return (fs != null ? fs.getProtocol() : "mock") + "://" + getPath();
    }

    public String getPresentableUrl() {
        return getPath();
    }

    public String getPresentableName() {
        return getName();
    }

    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    public String getNameWithoutExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public boolean isDirectory() {
        return false;
    }

    public boolean isValid() {
        return true;
    }

    public boolean exists() {
        return isValid();
    }

    public boolean isWritable() {
        return false;
    }

    public void setWritable(boolean writable) throws IOException {
        throw new IOException("Not supported: " + getPath());
    }

    public boolean isInLocalFileSystem() {
        return false;
    }

    public VirtualFile getParent() {
        return null;
    }

    public VirtualFile[] getChildren() {
        return EMPTY_ARRAY;
    }

    public VirtualFile findChild(String name) {
        for (VirtualFile child : getChildren()) {
            if (child.getName().equals(name)) return child;
        }
        return null;
    }

    public VirtualFile findFileByRelativePath(String relPath) {
        VirtualFile file = this;
        for (String part : relPath.split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            file = part.equals("..") ? file.getParent() : file.findChild(part);
            if (file == null) return null;
        }
        return file;
    }

    public FileType getFileType() {
        return isDirectory() ? FileTypeManager.getInstance().getFileTypeByFileName("") : FileTypeManager.getInstance().getFileTypeByFileName(getName());
    }

    /**
     * Fixed at UTF-8, unlike the platform, where a file's charset comes from detection or the
     * encoding settings.
     */
    public Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    public byte[] contentsToByteArray() throws IOException {
        return new byte[0];
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(contentsToByteArray());
    }

    public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
        throw new IOException("Cannot write to " + getPath());
    }

    public final OutputStream getOutputStream(Object requestor) throws IOException {
        return getOutputStream(requestor, -1, -1);
    }

    public void setBinaryContent(byte[] content) throws IOException {
        setBinaryContent(content, -1, -1, this);
    }

    public void setBinaryContent(byte[] content, long newModificationStamp, long newTimeStamp, Object requestor) throws IOException {
        try (OutputStream out = getOutputStream(requestor, newModificationStamp, newTimeStamp)) {
            out.write(content);
        }
    }

    public long getLength() {
        try {
            return contentsToByteArray().length;
        } catch (IOException e) {
            return 0;
        }
    }

    public long getTimeStamp() {
        return 0;
    }

    public long getModificationStamp() {
        return 0;
    }

    public void refresh(boolean asynchronous, boolean recursive) {
        refresh(asynchronous, recursive, null);
    }

    /**
     * By default no refresh happens at all: only the callback runs, at once on the calling thread.
     * In the platform, refresh is abstract and each file system does the work.
     */
    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
        if (postRunnable != null) postRunnable.run();
    }

    public void delete(Object requestor) throws IOException {
        VirtualFileSystem fs = getFileSystem();
        if (fs == null) throw new IOException("Cannot delete " + getPath());
        fs.deleteFile(requestor, this);
    }

    public void rename(Object requestor, String newName) throws IOException {
        VirtualFileSystem fs = getFileSystem();
        if (fs == null) throw new IOException("Cannot rename " + getPath());
        fs.renameFile(requestor, this, newName);
    }

    public void move(Object requestor, VirtualFile newParent) throws IOException {
        VirtualFileSystem fs = getFileSystem();
        if (fs == null) throw new IOException("Cannot move " + getPath());
        fs.moveFile(requestor, this, newParent);
    }

    public VirtualFile createChildData(Object requestor, String name) throws IOException {
        VirtualFileSystem fs = getFileSystem();
        if (fs == null) throw new IOException("Cannot create " + name + " in " + getPath());
        return fs.createChildFile(requestor, this, name);
    }

    public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
        VirtualFileSystem fs = getFileSystem();
        if (fs == null) throw new IOException("Cannot create " + name + " in " + getPath());
        return fs.createChildDirectory(requestor, this, name);
    }

    public VirtualFile copy(Object requestor, VirtualFile newParent, String copyName) throws IOException {
        VirtualFileSystem fs = getFileSystem();
        if (fs == null) throw new IOException("Cannot copy " + getPath());
        return fs.copyFile(requestor, this, newParent, copyName);
    }

    public String getCanonicalPath() {
        return getPath();
    }

    public Path toNioPath() {
        if (!isInLocalFileSystem()) throw new UnsupportedOperationException("Not a local file: " + getPath());
        return new File(getPath()).toPath();
    }

    @Override
    public String toString() {
        return "VirtualFile: " + getPresentableUrl();
    }
}
