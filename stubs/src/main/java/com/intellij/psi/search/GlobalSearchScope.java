// Stand-in for the IntelliJ Platform's GlobalSearchScope (called members only).
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;

/** The files under the project's base folder. */
public class GlobalSearchScope {
    private final Project project;

    private GlobalSearchScope(Project project) {
        this.project = project;
    }

    public static GlobalSearchScope projectScope(Project project) {
        return new GlobalSearchScope(project);
    }

    public Project getProject() {
        return project;
    }
}
