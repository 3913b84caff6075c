// Stand-in for the IntelliJ Platform's WriteAction: runs the action directly.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

public final class WriteAction {
    private WriteAction() {}

    public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
        return action.compute();
    }

    /**
     * Runs on the calling thread, whereas the platform switches to the EDT.
     */
    public static <T, E extends Throwable> T computeAndWait(ThrowableComputable<T, E> action) throws E {
        return action.compute();
    }

    public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
        action.run();
    }

    public static <E extends Throwable> void runAndWait(ThrowableRunnable<E> action) throws E {
        action.run();
    }
}
