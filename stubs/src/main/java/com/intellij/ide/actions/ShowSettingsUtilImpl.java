// Stand-in for the IntelliJ Platform's ShowSettingsUtilImpl (called members only): the dialog is printed.
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;

public final class ShowSettingsUtilImpl {
    private ShowSettingsUtilImpl() {
    }

    public static void showSettingsDialog(Project project, String idToSelect, String filter) {
        System.out.println("[settings] " + idToSelect);
    }
}
