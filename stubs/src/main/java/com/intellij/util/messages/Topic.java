// Stand-in for the IntelliJ Platform's message bus Topic (called members only).
package com.intellij.util.messages;

public class Topic<L> {
    public enum BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT, TO_DIRECT_CHILDREN }

    private final String displayName;
    private final Class<L> listenerClass;
    private final BroadcastDirection direction;

    public Topic(String displayName, Class<L> listenerClass) {
        this(displayName, listenerClass, BroadcastDirection.TO_CHILDREN);
    }

    public Topic(Class<L> listenerClass) {
        this(listenerClass.getSimpleName(), listenerClass, BroadcastDirection.TO_CHILDREN);
    }

    public Topic(Class<L> listenerClass, BroadcastDirection direction) {
        this(listenerClass.getSimpleName(), listenerClass, direction);
    }

    public Topic(String displayName, Class<L> listenerClass, BroadcastDirection direction) {
        this.displayName = displayName;
        this.listenerClass = listenerClass;
        this.direction = direction;
    }

    public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
        return new Topic<>(displayName, listenerClass);
    }

    public String getDisplayName() { return displayName; }

    public Class<L> getListenerClass() { return listenerClass; }

    public BroadcastDirection getBroadcastDirection() { return direction; }

    @Override
    public String toString() { return displayName; }
}
