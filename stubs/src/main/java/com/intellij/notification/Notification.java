// Stand-in for the IntelliJ Platform's Notification (called members only).
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shown by printing one line {@code [notification] <title>: <content>} ({@code [notification] <content>}
 * without a title). Shown notifications are kept, with their actions, in {@link #getShown()}.
 */
public class Notification {
    private static final List<Notification> SHOWN = new CopyOnWriteArrayList<>();

    private final String groupId;
    private final String title;
    private final String content;
    private final NotificationType type;
    private final List<AnAction> actions = new CopyOnWriteArrayList<>();

    public Notification(String groupId, String title, String content, NotificationType type) {
        this.groupId = groupId;
        this.title = title == null ? "" : title;
        this.content = content == null ? "" : content;
        this.type = type;
    }

    public Notification addActions(Collection<? extends AnAction> actions) {
        this.actions.addAll(actions);
        return this;
    }

    public void notify(Project project) {
        SHOWN.add(this);
        String text = title.isEmpty() ? content : title + ": " + content;
        System.out.println("[notification] " + text.replace("\r", "").replace('\n', ' '));
    }

    public String getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    public List<AnAction> getActions() {
        return new ArrayList<>(actions);
    }

    /** Every notification shown so far, oldest first. */
    public static List<Notification> getShown() {
        return new ArrayList<>(SHOWN);
    }
}
