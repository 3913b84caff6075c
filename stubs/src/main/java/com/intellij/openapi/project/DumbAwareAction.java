// Stand-in for the IntelliJ Platform's DumbAwareAction (called members only).
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

public abstract class DumbAwareAction extends AnAction implements DumbAware {
    protected DumbAwareAction() {
        super();
    }

    protected DumbAwareAction(String text) {
        super(text);
    }
}
