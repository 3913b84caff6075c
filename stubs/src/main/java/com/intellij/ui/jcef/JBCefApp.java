// Stand-in for the IntelliJ Platform's JBCefApp (called members only).
package com.intellij.ui.jcef;

/** The stand-in browsers need no native CEF, so they are always available. */
public final class JBCefApp {
    private JBCefApp() {
    }

    public static boolean isSupported() {
        return true;
    }
}
