// Stand-in for the IntelliJ Platform's NotificationType (called members only).
package com.intellij.notification;

public enum NotificationType {
    INFORMATION, WARNING, ERROR
}
