// Stand-in for the IntelliJ Platform's DiffManager (called members only): shown diffs are printed and kept.
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each diff shown, in a window or in a panel, prints {@code [diff] <title>} and is kept in {@link #getShown()}. */
public final class DiffManager {
    private static final DiffManager INSTANCE = new DiffManager();

    private final List<DiffRequest> shown = new CopyOnWriteArrayList<>();

    private DiffManager() {
    }

    public static DiffManager getInstance() {
        return INSTANCE;
    }

    public void showDiff(Project project, DiffRequest request) {
        show(request);
    }

    public DiffRequestPanel createRequestPanel(Project project, Disposable parent, Window window) {
        Panel panel = new Panel();
        Disposer.register(parent, panel);
        return panel;
    }

    /** Every diff request shown so far, oldest first. */
    public List<DiffRequest> getShown() {
        return new ArrayList<>(shown);
    }

    private void show(DiffRequest request) {
        shown.add(request);
        System.out.println("[diff] " + request.getTitle());
    }

    private final class Panel implements DiffRequestPanel {
        private final JPanel component = new JPanel();

        @Override
        public JComponent getComponent() {
            return component;
        }

        @Override
        public JComponent getPreferredFocusedComponent() {
            return component;
        }

        @Override
        public void setRequest(DiffRequest request) {
            if (request != null) show(request);
        }

        @Override
        public void dispose() {
        }
    }
}
