// Stand-in for the IntelliJ Platform's HintManager (called members only): hints are printed.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;

public final class HintManager {
    private static final HintManager INSTANCE = new HintManager();

    private HintManager() {
    }

    public static HintManager getInstance() {
        return INSTANCE;
    }

    public void showInformationHint(Editor editor, String text) {
        System.out.println("[hint] " + text.replace('\n', ' '));
    }
}
