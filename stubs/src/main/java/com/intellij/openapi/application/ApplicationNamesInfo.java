// Stand-in for the IntelliJ Platform's ApplicationNamesInfo (called members only).
package com.intellij.openapi.application;

public class ApplicationNamesInfo {
    private static final ApplicationNamesInfo INSTANCE = new ApplicationNamesInfo();

    public static ApplicationNamesInfo getInstance() { return INSTANCE; }

    public String getFullProductName() { return System.getProperty("standin.ide.name", "IDE Stand-in"); }

    /**
     * Here this equals the full name, unlike the platform's.
     */
    public String getProductName() { return getFullProductName(); }
}
