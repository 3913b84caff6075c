// Stand-in for the IntelliJ Platform's ProjectManager: lists the projects the launcher opened.
package com.intellij.openapi.project;

import com.intellij.openapi.project.impl.ProjectImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
    private static final ProjectManager INSTANCE = new ProjectManager();
    private final List<Project> openProjects = new CopyOnWriteArrayList<>();

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public Project[] getOpenProjects() {
        return openProjects.toArray(new Project[0]);
    }

    public Project getDefaultProject() {
        return openProjects.isEmpty() ? null : openProjects.get(0);
    }

    /** Creates a project on the folder and adds it to the open projects. */
    public ProjectImpl openProject(String basePath) {
        ProjectImpl project = new ProjectImpl(basePath);
        openProjects.add(project);
        return project;
    }

    /** Saves and disposes the project and removes it from the open projects. */
    public boolean closeAndDispose(Project project) {
        if (project instanceof ProjectImpl impl) impl.close();
        openProjects.remove(project);
        return true;
    }

    /** Called by ProjectImpl when it is closed directly. */
    public void projectClosed(Project project) {
        openProjects.remove(project);
    }
}
