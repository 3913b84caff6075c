// Stand-in for the IntelliJ Platform's WriteCommandAction: runs the action directly.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

public final class WriteCommandAction {
    private WriteCommandAction() {}

    public static void runWriteCommandAction(Project project, Runnable runnable) {
        // Runs with no command, undo step or write lock, unlike the platform.
        runnable.run();
    }

    public static void runWriteCommandAction(Project project, String commandName, String groupId, Runnable runnable) {
        runnable.run();
    }

    public static <E extends Throwable> void writeCommandAction(Project project, ThrowableRunnable<E> action) throws E {
        action.run();
    }

    public static <T, E extends Throwable> T computeWriteCommandAction(Project project, ThrowableComputable<T, E> action) throws E {
        return action.compute();
    }
}
