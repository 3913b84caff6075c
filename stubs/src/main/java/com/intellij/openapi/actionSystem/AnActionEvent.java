// Stand-in for the IntelliJ Platform's AnActionEvent (called members only).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class AnActionEvent {
    private final DataContext dataContext;
    private final String place;
    private final Presentation presentation;

    public AnActionEvent(DataContext dataContext, Presentation presentation, String place) {
        this.dataContext = dataContext;
        this.presentation = presentation;
        this.place = place;
    }

    public static AnActionEvent createFromDataContext(String place, Presentation presentation, DataContext dataContext) {
        return new AnActionEvent(dataContext, presentation != null ? presentation : new Presentation(), place);
    }

    /**
     * An event for the action in the project (for the launcher). Data not found in {@code extra} comes from
     * the project: its selected text editor and file.
     */
    public static AnActionEvent createEvent(AnAction action, Project project, DataContext extra) {
        DataContext context = dataId -> {
            Object value = extra != null ? extra.getData(dataId) : null;
            if (value != null || project == null) return value;
            if (CommonDataKeys.PROJECT.getName().equals(dataId)) return project;
            if (CommonDataKeys.EDITOR.getName().equals(dataId)) return FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (CommonDataKeys.VIRTUAL_FILE.getName().equals(dataId)) {
                VirtualFile[] files = FileEditorManager.getInstance(project).getSelectedFiles();
                return files.length == 0 ? null : files[0];
            }
            return null;
        };
        return new AnActionEvent(context, action.getTemplatePresentation().clone(), "standin");
    }

    public Project getProject() {
        return dataContext.getData(CommonDataKeys.PROJECT);
    }

    public <T> T getData(DataKey<T> key) {
        return dataContext.getData(key);
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public String getPlace() {
        return place;
    }

}
