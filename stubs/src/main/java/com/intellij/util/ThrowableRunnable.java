// Stand-in for the IntelliJ Platform's ThrowableRunnable (called members only).
package com.intellij.util;

@FunctionalInterface
public interface ThrowableRunnable<T extends Throwable> {
    void run() throws T;
}
