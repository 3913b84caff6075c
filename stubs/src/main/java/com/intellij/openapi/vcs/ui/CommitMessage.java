// Stand-in for the IntelliJ Platform's commit message box: an EditorTextField holding the message.
package com.intellij.openapi.vcs.ui;

import com.intellij.openapi.vcs.CommitMessageI;
import com.intellij.ui.EditorTextField;

public class CommitMessage implements CommitMessageI {
    private final EditorTextField editorField;

    public CommitMessage(EditorTextField editorField) {
        this.editorField = editorField;
    }

    @Override
    public void setCommitMessage(String currentDescription) {
        editorField.setText(currentDescription);
    }

    public String getComment() {
        return editorField.getText();
    }

    public EditorTextField getEditorField() {
        return editorField;
    }
}
