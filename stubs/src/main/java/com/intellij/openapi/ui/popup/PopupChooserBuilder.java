// Stand-in for the IntelliJ Platform's PopupChooserBuilder: the popup prints one line
// "[popup] title: item1 | item2 ..." and picks the item named by the next queued dialog answer
// (its text or its 1-based number); otherwise it is cancelled.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.awt.RelativePoint;

import javax.swing.JList;
import javax.swing.ListModel;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class PopupChooserBuilder<T> {
    private final JList<T> list;
    private String title;
    private Consumer<? super T> callback;

    public PopupChooserBuilder(JList<T> list) {
        this.list = list;
    }

    public PopupChooserBuilder<T> setTitle(String title) {
        this.title = title;
        return this;
    }

    public PopupChooserBuilder<T> setItemChosenCallback(Consumer<? super T> callback) {
        this.callback = callback;
        return this;
    }

    public JBPopup createPopup() {
        return new ChooserPopup();
    }

    private final class ChooserPopup implements JBPopup {
        private boolean visible;

        /**
         * The whole choice happens inside the show call, and the callback runs before show
         * returns. The platform shows the popup and calls back only after the user picks, and here
         * isVisible is false again once show returns.
         */
        private void open() {
            visible = true;
            ListModel<T> model = list.getModel();
            List<T> items = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < model.getSize(); i++) {
                items.add(model.getElementAt(i));
                names.add(String.valueOf(model.getElementAt(i)));
            }
            System.out.println("[popup] " + (title == null ? "" : title + ": ") + String.join(" | ", names));
            String answer = Messages.pollAnswer();
            visible = false;
            if (answer == null || callback == null) return;
            int index = names.indexOf(answer);
            if (index < 0) {
                try {
                    index = Integer.parseInt(answer.trim()) - 1;
                } catch (NumberFormatException ignored) {
                    index = -1;
                }
            }
            if (index >= 0 && index < items.size()) {
                list.setSelectedIndex(index);
                callback.accept(items.get(index));
            }
        }

        @Override public void show(RelativePoint point) { open(); }

        @Override public void showInBestPositionFor(Editor editor) { open(); }

        @Override public void showCenteredInCurrentWindow(Project project) { open(); }

        @Override public void showUnderneathOf(Component component) { open(); }

        @Override public boolean isVisible() { return visible; }

        @Override public void cancel() { visible = false; }

        @Override public void dispose() { visible = false; }
    }
}
