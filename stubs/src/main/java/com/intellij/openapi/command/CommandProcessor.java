// Stand-in for the IntelliJ Platform's CommandProcessor: runs the command directly.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

public class CommandProcessor {
    private static final CommandProcessor INSTANCE = new CommandProcessor();

    public static CommandProcessor getInstance() {
        return INSTANCE;
    }

    public void executeCommand(Project project, Runnable runnable, String name, Object groupId) {
        runnable.run();
    }
}
