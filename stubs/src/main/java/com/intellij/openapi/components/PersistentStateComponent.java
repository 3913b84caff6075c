// Stand-in for the IntelliJ Platform's PersistentStateComponent (called members only).
package com.intellij.openapi.components;

import org.jetbrains.annotations.Nullable;

public interface PersistentStateComponent<T> {
    @Nullable
    T getState();

    void loadState(T state);
}
