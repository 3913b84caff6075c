// Stand-in for the IntelliJ Platform's DefaultActionGroup (called members only).
package com.intellij.openapi.actionSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new CopyOnWriteArrayList<>();

    public DefaultActionGroup() {
    }

    public DefaultActionGroup(String text, boolean popup) {
        // The popup flag goes nowhere in this stub, while the platform's ActionGroup keeps it for
        // isPopup().
        super(text, popup);
    }

    public DefaultActionGroup(AnAction... actions) {
        children.addAll(List.of(actions));
    }

    public void add(AnAction action) {
        children.add(action);
    }

    public void remove(AnAction action) {
        children.remove(action);
    }

    public int getChildrenCount() {
        return children.size();
    }

    @Override
    public AnAction[] getChildren(AnActionEvent e) {
        return children.toArray(new AnAction[0]);
    }
}
