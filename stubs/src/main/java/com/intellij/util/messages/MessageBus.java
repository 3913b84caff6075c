// Stand-in for the IntelliJ Platform's MessageBus (called members only).
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBus extends Disposable {
    MessageBusConnection connect();

    MessageBusConnection connect(Disposable parentDisposable);

    <L> L syncPublisher(Topic<L> topic);

    MessageBus getParent();

    boolean isDisposed();
}
