// Stand-in for the IntelliJ Platform's message bus: synchronous delivery through a Proxy to every
// subscriber of a topic on this bus and, for TO_CHILDREN topics, on its child buses.
package com.intellij.util.messages.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBusImpl implements MessageBus {
    private static final Logger LOG = Logger.getInstance(MessageBusImpl.class);

    private final String name;
    private final MessageBusImpl parent;
    private final List<MessageBusImpl> children = new CopyOnWriteArrayList<>();
    private final Map<Topic<?>, List<Subscription>> subscribers = new ConcurrentHashMap<>();
    private final Map<Topic<?>, Object> publishers = new ConcurrentHashMap<>();
    private volatile boolean disposed;

    private record Subscription(Connection connection, Object handler) {}

    public MessageBusImpl(String name, MessageBusImpl parent) {
        this.name = name;
        this.parent = parent;
        if (parent != null) parent.children.add(this);
    }

    @Override
    public MessageBusConnection connect() {
        return new Connection();
    }

    @Override
    public MessageBusConnection connect(Disposable parentDisposable) {
        Connection connection = new Connection();
        Disposer.register(parentDisposable, connection);
        return connection;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <L> L syncPublisher(Topic<L> topic) {
        return (L) publishers.computeIfAbsent(topic, t -> Proxy.newProxyInstance(
            topic.getListenerClass().getClassLoader(),
            new Class<?>[]{topic.getListenerClass()},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return switch (method.getName()) {
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        default -> "publisher(" + topic + ")";
                    };
                }
                deliver(topic, method, args);
                return defaultValue(method.getReturnType());
            }));
    }

    private void deliver(Topic<?> topic, Method method, Object[] args) {
        if (disposed) return;
        notifySubscribers(topic, method, args);
        // TO_PARENT topics are treated here like NONE, so they reach only this bus's own
        // subscribers and never the parent bus; the platform's message bus delivers such a topic
        // to the parent as well.
        if (topic.getBroadcastDirection() == Topic.BroadcastDirection.TO_CHILDREN
            || topic.getBroadcastDirection() == Topic.BroadcastDirection.TO_DIRECT_CHILDREN) {
            for (MessageBusImpl child : children) child.deliverHere(topic, method, args);
        }
    }

    private void notifySubscribers(Topic<?> topic, Method method, Object[] args) {
        for (Subscription s : subscribersOf(topic)) {
            try {
                method.invoke(s.handler(), args);
            } catch (InvocationTargetException e) {
                LOG.error("Listener of " + topic + "." + method.getName() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                LOG.error("Cannot call " + method, e);
            }
        }
    }

    private void deliverHere(Topic<?> topic, Method method, Object[] args) {
        if (disposed) return;
        notifySubscribers(topic, method, args);
        if (topic.getBroadcastDirection() == Topic.BroadcastDirection.TO_CHILDREN) {
            for (MessageBusImpl child : children) child.deliverHere(topic, method, args);
        }
    }

    private List<Subscription> subscribersOf(Topic<?> topic) {
        List<Subscription> list = subscribers.get(topic);
        return list == null ? List.of() : new ArrayList<>(list);
    }

    /** Number of live subscribers of a topic on this bus (for the launcher and tests). */
    public int subscriberCount(Topic<?> topic) {
        return subscribersOf(topic).size();
    }

    /** The value a proxy method of the stand-in returns when nothing answers: null, false or zero. */
    public static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) return null;
        if (type == boolean.class) return false;
        if (type == char.class) return '\0';
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        return 0;
    }

    @Override
    public MessageBus getParent() {
        return parent;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void dispose() {
        disposed = true;
        subscribers.clear();
        for (MessageBusImpl child : children) child.dispose();
        if (parent != null) parent.children.remove(this);
    }

    @Override
    public String toString() {
        return "MessageBus(" + name + ")";
    }

    private final class Connection implements MessageBusConnection {
        @Override
        public <L> void subscribe(Topic<L> topic, L handler) {
            subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(new Subscription(this, handler));
        }

        @Override
        public void disconnect() {
            for (List<Subscription> list : subscribers.values()) {
                list.removeIf(s -> s.connection() == this);
            }
        }

        @Override
        public void dispose() {
            disconnect();
        }
    }
}
