// Stand-in for the IntelliJ Platform's ToolWindowManagerListener (called members only).
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.messages.Topic;

import java.util.EventListener;
import java.util.List;

public interface ToolWindowManagerListener extends EventListener {
    Topic<ToolWindowManagerListener> TOPIC = new Topic<>("tool window events", ToolWindowManagerListener.class, Topic.BroadcastDirection.TO_PARENT);

    default void toolWindowsRegistered(List<String> ids, ToolWindowManager toolWindowManager) {}

    default void toolWindowUnregistered(String id, ToolWindow toolWindow) {}

    default void stateChanged(ToolWindowManager toolWindowManager) {}

    default void toolWindowShown(ToolWindow toolWindow) {}
}
