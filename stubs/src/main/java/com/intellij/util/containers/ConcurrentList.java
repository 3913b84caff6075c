// Stand-in for the IntelliJ Platform's ConcurrentList (called members only).
package com.intellij.util.containers;

import java.util.List;

public interface ConcurrentList<E> extends List<E> {
}
