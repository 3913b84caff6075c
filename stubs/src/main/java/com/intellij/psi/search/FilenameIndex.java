// Stand-in for the IntelliJ Platform's FilenameIndex (called members only).
package com.intellij.psi.search;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.intellij.util.indexing.IdFilter;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * No index here: each call walks the scope's project folder (files and folders), skipping
 * folders whose names start with a dot and node_modules.
 */
public final class FilenameIndex {
    private FilenameIndex() {
    }

    public static Collection<VirtualFile> getVirtualFilesByName(String name, GlobalSearchScope scope) {
        List<VirtualFile> files = new ArrayList<>();
        for (Path path : walk(scope)) {
            if (path.getFileName().toString().equals(name)) {
                VirtualFile vf = LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
                if (vf != null) files.add(vf);
            }
        }
        return files;
    }

    /**
     * The IdFilter is ignored in this stub, unlike the IntelliJ Platform, which uses it to limit
     * the files whose names are passed to the processor.
     */
    public static boolean processAllFileNames(Processor<? super String> processor, GlobalSearchScope scope, IdFilter filter) {
        Set<String> names = new LinkedHashSet<>();
        for (Path path : walk(scope)) names.add(path.getFileName().toString());
        for (String name : names) {
            if (!processor.process(name)) return false;
        }
        return true;
    }

    private static List<Path> walk(GlobalSearchScope scope) {
        String base = scope.getProject() == null ? null : scope.getProject().getBasePath();
        List<Path> paths = new ArrayList<>();
        if (base == null || !new File(base).isDirectory()) return paths;
        Path root = Path.of(base);
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (dir.equals(root)) return FileVisitResult.CONTINUE;
                    String name = dir.getFileName().toString();
                    if (name.startsWith(".") || name.equals("node_modules")) return FileVisitResult.SKIP_SUBTREE;
                    paths.add(dir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    paths.add(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // keep what was found
        }
        return paths;
    }
}
