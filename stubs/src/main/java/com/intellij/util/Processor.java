// Stand-in for the IntelliJ Platform's Processor (called members only).
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
    boolean process(T t);
}
