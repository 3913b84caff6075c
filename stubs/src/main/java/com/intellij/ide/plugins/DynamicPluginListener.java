// Stand-in for the IntelliJ Platform's DynamicPluginListener (called members only).
package com.intellij.ide.plugins;

import com.intellij.util.messages.Topic;

public interface DynamicPluginListener {
    Topic<DynamicPluginListener> TOPIC = new Topic<>(DynamicPluginListener.class, Topic.BroadcastDirection.TO_DIRECT_CHILDREN);

    default void beforePluginUnload(IdeaPluginDescriptor pluginDescriptor, boolean isUpdate) {
    }
}
