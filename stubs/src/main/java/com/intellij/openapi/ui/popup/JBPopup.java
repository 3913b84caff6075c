// Stand-in for the IntelliJ Platform's JBPopup (called members only).
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Component;

public interface JBPopup extends Disposable {
    void show(RelativePoint point);

    void showInBestPositionFor(Editor editor);

    void showCenteredInCurrentWindow(Project project);

    void showUnderneathOf(Component component);

    boolean isVisible();

    void cancel();
}
