// Stand-in for the IntelliJ Platform's ApplicationManager: one Application per JVM, created on first use.
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationImpl;

public final class ApplicationManager {
    private ApplicationManager() {}

    public static Application getApplication() {
        return ApplicationImpl.getInstance();
    }
}
