// Stand-in for the IntelliJ Platform's VfsUtil (called members only).
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class VfsUtil extends VfsUtilCore {
    /**
     * The reloadChildren flag is ignored and nothing is marked dirty first, unlike the platform.
     * Each non-null file is only refreshed.
     */
    public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, VirtualFile... files) {
        for (VirtualFile f : files) {
            if (f != null) f.refresh(async, recursive);
        }
    }

    public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, File... files) {
        for (File f : files) {
            VirtualFile vf = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(f);
            if (vf != null && recursive) vf.refresh(async, true);
        }
    }

    public static void saveText(VirtualFile file, String text) throws IOException {
        file.setBinaryContent(text.getBytes(StandardCharsets.UTF_8));
    }

    public static VirtualFile findFileByIoFile(File file, boolean refreshIfNeeded) {
        LocalFileSystem fs = LocalFileSystem.getInstance();
        return refreshIfNeeded ? fs.refreshAndFindFileByIoFile(file) : fs.findFileByIoFile(file);
    }

    public static VirtualFile createDirectoryIfMissing(String directoryPath) throws IOException {
        File dir = new File(directoryPath);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + directoryPath);
        return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(dir);
    }
}
