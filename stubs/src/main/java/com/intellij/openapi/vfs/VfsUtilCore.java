// Stand-in for the IntelliJ Platform's VfsUtilCore (called members only).
package com.intellij.openapi.vfs;

import com.intellij.openapi.roots.ContentIterator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class VfsUtilCore {
    public static boolean iterateChildrenRecursively(VirtualFile root, VirtualFileFilter filter, ContentIterator iterator) {
        if (filter != null && !filter.accept(root)) return true;
        if (!iterator.processFile(root)) return false;
        if (root.isDirectory()) {
            for (VirtualFile child : root.getChildren()) {
                if (!iterateChildrenRecursively(child, filter, iterator)) return false;
            }
        }
        return true;
    }

    /**
     * Always decodes as UTF-8, where the platform's loadText uses the file's own charset.
     */
    public static String loadText(VirtualFile file) throws IOException {
        return new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    }

    public static File virtualToIoFile(VirtualFile file) {
        return new File(file.getPath());
    }

    public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
        String a = ancestor.getPath();
        String f = file.getPath();
        if (f.equals(a)) return !strict;
        return f.startsWith(a.endsWith("/") ? a : a + "/");
    }

    public static String getRelativePath(VirtualFile file, VirtualFile ancestor) {
        return getRelativePath(file, ancestor, '/');
    }

    public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
        if (!isAncestor(ancestor, file, false)) return null;
        String rel = file.getPath().substring(ancestor.getPath().length());
        if (rel.startsWith("/")) rel = rel.substring(1);
        return rel.replace('/', separator);
    }
}
