// Stand-in for the IntelliJ Platform's Disposable (called members only).
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
