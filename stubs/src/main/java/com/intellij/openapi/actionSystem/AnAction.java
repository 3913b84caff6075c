// Stand-in for the IntelliJ Platform's AnAction (called members only).
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public abstract class AnAction {
    private final Presentation templatePresentation = new Presentation();

    public AnAction() {
    }

    public AnAction(String text) {
        templatePresentation.setText(text);
    }

    public AnAction(String text, String description, Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setDescription(description);
        templatePresentation.setIcon(icon);
    }

    public abstract void actionPerformed(AnActionEvent e);

    public void update(AnActionEvent e) {
    }

    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    public final Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    public final String getTemplateText() {
        return templatePresentation.getText();
    }

    @Override
    public String toString() {
        String text = templatePresentation.getText();
        return text != null ? text : getClass().getName();
    }
}
