// Stand-in for the JavaScript debugger plug-in's JCEFConsoleHtmlPanel (called members only).
package com.intellij.javascript.debugger.console.jcef;

import com.google.gson.Gson;

public final class JCEFConsoleHtmlPanel {
    public static final Gson gson = new Gson();

    private JCEFConsoleHtmlPanel() {
    }
}
