// Stand-in for the terminal plug-in's TerminalWorkingDirectoryManager (called members only).
package org.jetbrains.plugins.terminal.arrangement;

import com.intellij.terminal.ui.TerminalWidget;
import com.jediterm.terminal.ProcessTtyConnector;

import java.nio.file.Files;
import java.nio.file.Path;

public final class TerminalWorkingDirectoryManager {
    private TerminalWorkingDirectoryManager() {
    }

    /** The shell's current directory, read from /proc; null when it is not known. */
    public static String getWorkingDirectory(TerminalWidget widget) {
        if (!(widget.getTtyConnector() instanceof ProcessTtyConnector)) return null;
        Process process = ((ProcessTtyConnector) widget.getTtyConnector()).getProcess();
        if (!process.isAlive()) return null;
        try {
            return Files.readSymbolicLink(Path.of("/proc", String.valueOf(process.pid()), "cwd")).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
