// Stand-in for the IntelliJ Platform's JBCefBrowser (called members only).
package com.intellij.ui.jcef;

public class JBCefBrowser extends JBCefBrowserBase {
    JBCefBrowser(String url) {
        super(url);
    }

    public static JBCefBrowserBuilder createBuilder() {
        return new JBCefBrowserBuilder();
    }

    public void createImmediately() {
    }
}
