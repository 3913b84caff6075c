// Stand-in for the IntelliJ Platform's Computable (called members only).
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
    T compute();
}
