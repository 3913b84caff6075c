// Stand-in for the IntelliJ Platform's NotificationGroupManager (called members only).
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    private NotificationGroupManager() {
    }

    public static NotificationGroupManager getInstance() {
        return INSTANCE;
    }

    public NotificationGroup getNotificationGroup(String groupId) {
        return groups.computeIfAbsent(groupId, NotificationGroup::new);
    }
}
