// Stand-in for the IntelliJ Platform's IdFilter (type only).
package com.intellij.util.indexing;

public abstract class IdFilter {
}
