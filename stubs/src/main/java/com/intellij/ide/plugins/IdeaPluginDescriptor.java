// Stand-in for the IntelliJ Platform's IdeaPluginDescriptor (called members only).
package com.intellij.ide.plugins;

public interface IdeaPluginDescriptor {
    String getVersion();
}
