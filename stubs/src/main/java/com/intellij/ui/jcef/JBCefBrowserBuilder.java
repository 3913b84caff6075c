// Stand-in for the IntelliJ Platform's JBCefBrowserBuilder (called members only).
package com.intellij.ui.jcef;

public final class JBCefBrowserBuilder {
    private String url;

    public JBCefBrowserBuilder setOffScreenRendering(boolean offScreenRendering) {
        return this;
    }

    public JBCefBrowserBuilder setEnableOpenDevToolsMenuItem(boolean enable) {
        return this;
    }

    public JBCefBrowserBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public JBCefBrowser build() {
        return new JBCefBrowser(url);
    }
}
