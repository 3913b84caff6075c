// Stand-in for the IntelliJ Platform's LafManager (type only).
package com.intellij.ide.ui;

public abstract class LafManager {
}
