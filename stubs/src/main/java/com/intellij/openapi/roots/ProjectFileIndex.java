// Stand-in for the IntelliJ Platform's ProjectFileIndex: the content is the project's folder
// (without .git, .idea and node_modules folders).
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

public class ProjectFileIndex {
    /**
     * Fixed folder names stand in for the platform's excluded roots, which come from the project
     * model.
     */
    private static final Set<String> EXCLUDED = Set.of(".git", ".idea", "node_modules");
    private final Project project;

    private ProjectFileIndex(Project project) {
        this.project = project;
    }

    public static ProjectFileIndex getInstance(Project project) {
        // Each call makes a new index, whereas the platform returns the project's single service.
        return new ProjectFileIndex(project);
    }

    private VirtualFile root() {
        String base = project.getBasePath();
        return base == null ? null : LocalFileSystem.getInstance().findFileByPath(base);
    }

    public boolean iterateContent(ContentIterator processor) {
        VirtualFile root = root();
        if (root == null) return true;
        return VfsUtilCore.iterateChildrenRecursively(root, f -> !(f.isDirectory() && EXCLUDED.contains(f.getName())), processor);
    }

    public boolean isInContent(VirtualFile file) {
        VirtualFile root = root();
        if (root == null || !file.isInLocalFileSystem() || !VfsUtilCore.isAncestor(root, file, false)) return false;
        String rel = VfsUtilCore.getRelativePath(file, root);
        for (String part : rel.split("/")) {
            if (EXCLUDED.contains(part)) return false;
        }
        return true;
    }

    public boolean isExcluded(VirtualFile file) {
        return file.isInLocalFileSystem() && !isInContent(file);
    }
}
