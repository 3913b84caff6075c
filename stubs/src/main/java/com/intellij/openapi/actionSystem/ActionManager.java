// Stand-in for the IntelliJ Platform's ActionManager: actions registered by id (the launcher registers
// those of plugin.xml).
package com.intellij.openapi.actionSystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionManager {
    private static final ActionManager INSTANCE = new ActionManager();
    private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public AnAction getAction(String actionId) {
        return actions.get(actionId);
    }

    public String getId(AnAction action) {
        for (Map.Entry<String, AnAction> e : actions.entrySet()) {
            if (e.getValue() == action) return e.getKey();
        }
        return null;
    }

    public void registerAction(String actionId, AnAction action) {
        actions.put(actionId, action);
    }

    public void unregisterAction(String actionId) {
        actions.remove(actionId);
    }

    public List<String> getActionIdList(String idPrefix) {
        return actions.keySet().stream().filter(id -> id.startsWith(idPrefix)).sorted().toList();
    }

    /** Runs update() and, when the action stays enabled and visible, actionPerformed() with the event. */
    public boolean tryToExecute(AnAction action, AnActionEvent event) {
        action.update(event);
        if (!event.getPresentation().isEnabledAndVisible()) return false;
        action.actionPerformed(event);
        return true;
    }
}
