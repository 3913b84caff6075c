// Stand-in for the IntelliJ Platform's IdeFrame (called members only).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface IdeFrame {
    Project getProject();

    StatusBar getStatusBar();
}
