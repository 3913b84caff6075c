// Stand-in for the IntelliJ Platform's LafManagerListener (called members only).
package com.intellij.ide.ui;

import com.intellij.util.messages.Topic;

@FunctionalInterface
public interface LafManagerListener {
    Topic<LafManagerListener> TOPIC = new Topic<>("LookAndFeel", LafManagerListener.class);

    void lookAndFeelChanged(LafManager source);
}
