// Stand-in for the IntelliJ Platform's DynamicPluginListener (called members only).
package com.intellij.ide.plugins;

public interface DynamicPluginListener {
    default void beforePluginUnload(IdeaPluginDescriptor pluginDescriptor, boolean isUpdate) {
    }
}
