// Stand-in for the terminal plug-in's TerminalUtil (called members only).
package org.jetbrains.plugins.terminal;

import com.jediterm.terminal.ProcessTtyConnector;
import com.jediterm.terminal.TtyConnector;

public final class TerminalUtil {
    private TerminalUtil() {
    }

    /** True while the shell has a child process running. */
    public static boolean hasRunningCommands(TtyConnector connector) {
        return connector instanceof ProcessTtyConnector
                && ((ProcessTtyConnector) connector).getProcess().children().findAny().isPresent();
    }
}
