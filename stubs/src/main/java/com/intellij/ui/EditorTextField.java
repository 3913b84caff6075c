// Stand-in for the IntelliJ Platform's EditorTextField (called members only).
package com.intellij.ui;

import javax.swing.JPanel;

public class EditorTextField extends JPanel {
    private volatile String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void selectAll() {
    }
}
