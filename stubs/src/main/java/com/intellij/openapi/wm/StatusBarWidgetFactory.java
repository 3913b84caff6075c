// Stand-in for the IntelliJ Platform's StatusBarWidgetFactory (called members only).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface StatusBarWidgetFactory {
    String getId();

    String getDisplayName();

    StatusBarWidget createWidget(Project project);

    default boolean isAvailable(Project project) {
        return true;
    }

    default boolean canBeEnabledOn(StatusBar statusBar) {
        return true;
    }

    default void disposeWidget(StatusBarWidget widget) {
        widget.dispose();
    }
}
