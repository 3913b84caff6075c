// Stand-in for the IntelliJ Platform's DiffContent (type only).
package com.intellij.diff.contents;

public interface DiffContent {
}
