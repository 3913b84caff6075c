// Stand-in for the IntelliJ Platform's StatusBarEditorBasedWidgetFactory (called members only).
package com.intellij.openapi.wm.impl.status.widget;

import com.intellij.openapi.wm.StatusBarWidgetFactory;

public abstract class StatusBarEditorBasedWidgetFactory implements StatusBarWidgetFactory {
    protected StatusBarEditorBasedWidgetFactory() {
    }
}
