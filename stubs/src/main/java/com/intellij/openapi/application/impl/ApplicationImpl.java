// Stand-in for the IntelliJ Platform's application: one Swing-free event thread named "EDT", a cached
// pool for background work, read/write actions run directly, state saved on saveAll() and at JVM exit.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Computable;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ApplicationImpl extends ComponentManagerImpl implements Application {
    private static final Logger LOG = Logger.getInstance(ApplicationImpl.class);
    private static volatile ApplicationImpl instance;

    private final Object edtLock = new Object();
    private final AtomicInteger edtPending = new AtomicInteger();
    private volatile Thread edtThread;
    private final ExecutorService edt = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EDT");
        t.setDaemon(true);
        edtThread = t;
        return t;
    });
    private final AtomicInteger poolCounter = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ApplicationImpl pooled thread " + poolCounter.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private ApplicationImpl() {
        super("application", null);
        Runtime.getRuntime().addShutdownHook(new Thread(this::saveAllQuietly, "save-on-exit"));
    }

    public static ApplicationImpl getInstance() {
        ApplicationImpl app = instance;
        if (app == null) {
            synchronized (ApplicationImpl.class) {
                app = instance;
                if (app == null) instance = app = new ApplicationImpl();
            }
        }
        return app;
    }

    /** Waits until the event queue has run every queued event, including events queued meanwhile. */
    public static void flushEdt() {
        flushEdt(60_000);
    }

    /** Like {@link #flushEdt()} with a limit; returns false when the queue was still busy after timeoutMs. */
    public static boolean flushEdt(long timeoutMs) {
        ApplicationImpl app = getInstance();
        if (app.isDispatchThread()) return true;
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (app.edtLock) {
            while (app.edtPending.get() > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                try {
                    app.edtLock.wait(Math.min(left, 50));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected boolean belongsElsewhere(Service annotation) {
        return annotation.value().length > 0 && Arrays.stream(annotation.value()).noneMatch(l -> l == Service.Level.APP);
    }

    @Override
    protected ComponentManager elsewhere() {
        return null;
    }

    private void post(Runnable runnable) {
        edtPending.incrementAndGet();
        edt.execute(() -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                LOG.error("Uncaught exception on EDT", t);
            } finally {
                if (edtPending.decrementAndGet() == 0) {
                    synchronized (edtLock) {
                        edtLock.notifyAll();
                    }
                }
            }
        });
    }

    /** Puts a task on the event thread (used by the EDT coroutine dispatcher). */
    public void dispatchToEdt(Runnable runnable) {
        post(runnable);
    }

    @Override
    public void invokeLater(Runnable runnable) {
        post(runnable);
    }

    @Override
    public void invokeLater(Runnable runnable, ModalityState state) {
        // The modality state is ignored, so this runs like the one-argument form; the platform
        // holds the task back while a more modal dialog is open.
        post(runnable);
    }

    @Override
    public void invokeAndWait(Runnable runnable) {
        if (isDispatchThread()) {
            runnable.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<>(runnable, null);
        post(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        }
    }

    @Override
    public void invokeAndWait(Runnable runnable, ModalityState state) {
        invokeAndWait(runnable);
    }

    @Override
    public boolean isDispatchThread() {
        return Thread.currentThread() == edtThread;
    }

    @Override
    public void assertIsDispatchThread() {
        // Only logs a warning off the EDT, where the platform throws.
        if (!isDispatchThread()) LOG.warn("Access is allowed from the event dispatch thread only (" + Thread.currentThread().getName() + ")");
    }

    @Override
    public Future<?> executeOnPooledThread(Runnable action) {
        return pool.submit(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                LOG.error("Uncaught exception on pooled thread", t);
                throw t;
            }
        });
    }

    @Override
    public <T> Future<T> executeOnPooledThread(Callable<T> action) {
        return pool.submit(action);
    }

    @Override
    public void runReadAction(Runnable action) {
        // Runs with no lock, unlike the platform's read action.
        action.run();
    }

    @Override
    public <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }

    @Override
    public void runWriteAction(Runnable action) {
        action.run();
    }

    @Override
    public <T> T runWriteAction(Computable<T> computation) {
        return computation.compute();
    }

    @Override
    public boolean isReadAccessAllowed() {
        return true;
    }

    @Override
    public boolean isWriteAccessAllowed() {
        return true;
    }

    @Override
    public boolean isInternal() {
        return Boolean.getBoolean("idea.is.internal");
    }

    @Override
    public boolean isUnitTestMode() {
        // Fixed to false, even under tests, unlike the platform.
        return false;
    }

    @Override
    public boolean isHeadlessEnvironment() {
        // Fixed to true whatever the environment, unlike the platform.
        return true;
    }

    /** Saves the documents and the state of every created component of the application and the open projects. */
    @Override
    public void saveAll() {
        FileDocumentManager.getInstance().saveAllDocuments();
        for (Project p : ProjectManager.getInstance().getOpenProjects()) {
            if (p instanceof ComponentManagerImpl c && !p.isDisposed()) c.saveComponents();
        }
        saveComponents();
    }

    private void saveAllQuietly() {
        try {
            FileDocumentManager.getInstance().saveAllDocuments();
        } catch (Throwable t) {
            LOG.warn("Saving documents at exit failed", t);
        }
        try {
            for (Project p : ProjectManager.getInstance().getOpenProjects()) {
                if (p instanceof ComponentManagerImpl c && !p.isDisposed()) c.saveComponents();
            }
            saveComponents();
        } catch (Throwable t) {
            LOG.warn("Saving at exit failed", t);
        }
    }

    /** Stops the event thread and the pool (the launcher calls this at the end). */
    public void shutdown(long timeoutMs) {
        edt.shutdown();
        pool.shutdownNow();
        try {
            edt.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return "Application";
    }
}
