// Stand-in for the IntelliJ Platform's ApplicationInfo (called members only).
package com.intellij.openapi.application;

public class ApplicationInfo {
    private static final ApplicationInfo INSTANCE = new ApplicationInfo();

    public static ApplicationInfo getInstance() { return INSTANCE; }

    /**
     * Values come from system properties here, not from the platform's product build data.
     */
    public String getFullApplicationName() {
        return System.getProperty("standin.ide.name", "IDE Stand-in") + " " + getFullVersion();
    }

    public String getVersionName() { return System.getProperty("standin.ide.name", "IDE Stand-in"); }

    public String getFullVersion() { return System.getProperty("standin.ide.version", "2024.3"); }

    public String getBuild() { return System.getProperty("standin.ide.build", "IC-243.0"); }
}
