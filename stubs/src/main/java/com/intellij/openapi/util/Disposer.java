// Stand-in for the IntelliJ Platform's Disposer: a parent/child tree of Disposables.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Disposer {
    private static final Logger LOG = Logger.getInstance(Disposer.class);
    private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
    private static final Map<Disposable, Disposable> PARENT = new IdentityHashMap<>();
    private static final Set<Disposable> DISPOSED = Collections.newSetFromMap(new IdentityHashMap<>());

    private Disposer() {}

    public static Disposable newDisposable() {
        return newDisposable("newDisposable");
    }

    public static Disposable newDisposable(String debugName) {
        return new Disposable() {
            @Override public void dispose() {}
            @Override public String toString() { return debugName; }
        };
    }

    public static void register(Disposable parent, Disposable child) {
        synchronized (CHILDREN) {
            if (DISPOSED.contains(parent)) {
                // This stub throws IllegalStateException, whereas the platform throws its own
                // IncorrectOperationException here.
                throw new IllegalStateException("Parent already disposed: " + parent);
            }
            Disposable old = PARENT.put(child, parent);
            if (old != null && old != parent) {
                CHILDREN.getOrDefault(old, new ArrayList<>()).remove(child);
            }
            List<Disposable> list = CHILDREN.computeIfAbsent(parent, k -> new ArrayList<>());
            if (!list.contains(child)) list.add(child);
        }
    }

    public static boolean isDisposed(Disposable disposable) {
        synchronized (CHILDREN) {
            return DISPOSED.contains(disposable);
        }
    }

    /** Disposes the children (last registered first), then the disposable itself. */
    public static void dispose(Disposable disposable) {
        List<Disposable> children;
        synchronized (CHILDREN) {
            if (!DISPOSED.add(disposable)) return;
            List<Disposable> list = CHILDREN.remove(disposable);
            children = list == null ? List.of() : new ArrayList<>(list);
            Disposable parent = PARENT.remove(disposable);
            if (parent != null) {
                List<Disposable> siblings = CHILDREN.get(parent);
                if (siblings != null) siblings.remove(disposable);
            }
        }
        for (int i = children.size() - 1; i >= 0; i--) {
            dispose(children.get(i));
        }
        try {
            disposable.dispose();
        } catch (Throwable t) {
            LOG.warn("Error while disposing " + disposable, t);
        }
    }
}
