// Stand-in for the IntelliJ Platform's ActionGroup (called members only).
package com.intellij.openapi.actionSystem;

public abstract class ActionGroup extends AnAction {
    public ActionGroup() {
    }

    public ActionGroup(String text, boolean popup) {
        super(text);
    }

    public abstract AnAction[] getChildren(AnActionEvent e);

    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
