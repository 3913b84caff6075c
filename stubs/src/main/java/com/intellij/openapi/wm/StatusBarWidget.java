// Stand-in for the IntelliJ Platform's StatusBarWidget (called members only).
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;

import javax.swing.Icon;

public interface StatusBarWidget extends Disposable {
    String ID();

    default WidgetPresentation getPresentation() {
        return null;
    }

    default void install(StatusBar statusBar) {}

    @Override
    default void dispose() {}

    interface WidgetPresentation {
        default String getTooltipText() {
            return null;
        }
    }

    interface TextPresentation extends WidgetPresentation {
        String getText();

        default float getAlignment() {
            return 0f;
        }
    }

    interface IconPresentation extends WidgetPresentation {
        Icon getIcon();
    }
}
