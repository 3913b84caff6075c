// Stand-in for the IntelliJ Platform's TerminalWidget (called members only).
package com.intellij.terminal.ui;

import com.jediterm.terminal.TtyConnector;

import javax.swing.JComponent;
import java.util.List;

public interface TerminalWidget {
    JComponent getComponent();

    List<String> getShellCommand();

    TtyConnector getTtyConnector();

    void sendCommandToExecute(String shellCommand);
}
