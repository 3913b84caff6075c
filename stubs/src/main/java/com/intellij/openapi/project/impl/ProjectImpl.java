// Stand-in for the IntelliJ Platform's project: a folder, a message bus (child of the application's)
// and project services. Open it through ProjectManager.getInstance().openProject(path).
package com.intellij.openapi.project.impl;

import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.impl.ToolWindowManagerImpl;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProjectImpl extends ComponentManagerImpl implements Project {
    private static final Map<Class<?>, Class<?>> PROJECT_SERVICES = new ConcurrentHashMap<>();

    private final String basePath;
    private final String name;
    private volatile boolean open = true;

    public ProjectImpl(String basePath) {
        super("project " + basePath, ApplicationImpl.getInstance());
        File dir = new File(basePath).getAbsoluteFile();
        this.basePath = dir.getPath().replace(File.separatorChar, '/');
        this.name = dir.getName();
        registerService(FileEditorManager.class, FileEditorManagerImpl.class);
        registerService(ToolWindowManager.class, ToolWindowManagerImpl.class);
        // Project services come only from registerProjectService calls made before this
        // constructor runs, not from the platform's plugin descriptors.
        PROJECT_SERVICES.forEach(this::registerService);
    }

    /** Registers an implementation class for a project-level service interface, for every project opened later. */
    public static void registerProjectService(Class<?> serviceInterface, Class<?> serviceImplementation) {
        PROJECT_SERVICES.put(serviceInterface, serviceImplementation);
    }

    @Override
    protected boolean belongsElsewhere(Service annotation) {
        // A bare @Service is an application service.
        return Arrays.stream(annotation.value()).noneMatch(l -> l == Service.Level.PROJECT);
    }

    @Override
    protected ComponentManager elsewhere() {
        return ApplicationImpl.getInstance();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBasePath() {
        return basePath;
    }

    @Override
    public VirtualFile getBaseDir() {
        return LocalFileSystem.getInstance().findFileByPath(basePath);
    }

    @Override
    public String getLocationHash() {
        return name + Integer.toHexString(basePath.hashCode());
    }

    @Override
    public boolean isOpen() {
        return open && !isDisposed();
    }

    @Override
    public boolean isInitialized() {
        // True as soon as the constructor returns, whereas the platform's project counts as
        // initialized only after its opening completes.
        return isOpen();
    }

    /** Saves the state of the project's components, disposes the project and its children. */
    public void close() {
        if (!open) return;
        open = false;
        saveComponents();
        Disposer.dispose(this);
        ProjectManager.getInstance().projectClosed(this);
    }

    @Override
    public String toString() {
        return "Project(name=" + name + ", basePath=" + basePath + ")";
    }
}
