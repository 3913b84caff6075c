// Stand-in for the IntelliJ Platform's ReadAction: runs the action directly.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

import java.util.concurrent.Callable;

public final class ReadAction {
    private ReadAction() {}

    /**
     * No read lock is taken, so writes on other threads are not held off.
     */
    public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
        return action.compute();
    }

    public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
        action.run();
    }

    public static <T> NonBlockingReadAction<T> nonBlocking(Callable<? extends T> task) {
        return new NonBlockingReadAction<>(task);
    }
}
