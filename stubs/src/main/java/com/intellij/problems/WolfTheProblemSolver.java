// Stand-in for the IntelliJ Platform's WolfTheProblemSolver (called members only).
package com.intellij.problems;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** No code analysis runs here, so no file is ever a problem file. */
public final class WolfTheProblemSolver {
    private static final WolfTheProblemSolver INSTANCE = new WolfTheProblemSolver();

    private WolfTheProblemSolver() {
    }

    public static WolfTheProblemSolver getInstance(Project project) {
        return INSTANCE;
    }

    public boolean isProblemFile(VirtualFile file) {
        return false;
    }
}
