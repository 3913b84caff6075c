// Stand-in for the IntelliJ Platform's NonBlockingReadAction (called members only).
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.concurrent.Callable;

public class NonBlockingReadAction<T> {
    private final Callable<? extends T> task;
    private Disposable expireWith;

    NonBlockingReadAction(Callable<? extends T> task) {
        this.task = task;
    }

    public NonBlockingReadAction<T> expireWith(Disposable parentDisposable) {
        this.expireWith = parentDisposable;
        return this;
    }

    public T executeSynchronously() {
        if (expireWith != null && Disposer.isDisposed(expireWith)) {
            throw new IllegalStateException("expired: " + expireWith);
        }
        // Calls the task once, with no read lock and no restart on a write, unlike the platform.
        try {
            return task.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
