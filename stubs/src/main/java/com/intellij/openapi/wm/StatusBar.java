// Stand-in for the IntelliJ Platform's StatusBar (called members only).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface StatusBar {
    Project getProject();

    StatusBarWidget getWidget(String id);

    void updateWidget(String id);

    void setInfo(String text);

    String getInfo();
}
