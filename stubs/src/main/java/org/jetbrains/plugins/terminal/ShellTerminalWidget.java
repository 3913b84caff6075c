// Stand-in for the terminal plug-in's ShellTerminalWidget (called members only): a real bash without a tty.
package org.jetbrains.plugins.terminal;

import com.intellij.terminal.ui.TerminalWidget;
import com.jediterm.terminal.ProcessTtyConnector;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.TerminalTextBuffer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs {@code bash} on pipes. Each command sent is echoed as {@code $ <command>} into the text
 * buffer and printed as {@code [terminal <tab>] $ <command>}; its output (stdout and stderr) goes
 * to the text buffer. A command counts as running until the shell has finished it. Commands read
 * their input from /dev/null. Sending Ctrl-C (U+0003) ends the shell's child processes. A shell
 * that has ended is started again, in the first directory, by the next command.
 */
public class ShellTerminalWidget extends JPanel implements TerminalWidget {
    private static final List<String> SHELL = List.of("bash", "--noprofile", "--norc");
    private static final String DONE_MARK = "__stand_in_command_done__";

    private final String tabName;
    private final File workingDirectory;
    private final TerminalTextBuffer textBuffer = new TerminalTextBuffer();
    private final AtomicInteger pending = new AtomicInteger();
    private volatile ProcessTtyConnector connector;
    private Writer stdin;

    public ShellTerminalWidget(String workingDirectory, String tabName) {
        this.workingDirectory = new File(workingDirectory == null ? System.getProperty("user.dir") : workingDirectory);
        this.tabName = tabName == null ? "Local" : tabName;
        ensureStarted();
    }

    public TerminalTextBuffer getTerminalTextBuffer() {
        return textBuffer;
    }

    public boolean hasRunningCommands() {
        ProcessTtyConnector c = connector;
        return c != null && c.getProcess().isAlive() && pending.get() > 0;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public List<String> getShellCommand() {
        return SHELL;
    }

    @Override
    public TtyConnector getTtyConnector() {
        return connector;
    }

    @Override
    public synchronized void sendCommandToExecute(String shellCommand) {
        if (shellCommand.equals("\u0003")) {
            ProcessTtyConnector c = connector;
            if (c != null) c.getProcess().descendants().forEach(ProcessHandle::destroyForcibly);
            return;
        }
        if (!ensureStarted()) return;
        System.out.println("[terminal " + tabName.trim() + "] $ " + shellCommand.replace('\n', ' '));
        textBuffer.writeOutput("$ " + shellCommand + "\n");
        pending.incrementAndGet();
        try {
            stdin.write("{ " + shellCommand + "\n} </dev/null; printf '%s\\n' " + DONE_MARK + "\n");
            stdin.flush();
        } catch (IOException e) {
            pending.decrementAndGet();
            textBuffer.writeOutput(e + "\n");
        }
    }

    private synchronized boolean ensureStarted() {
        ProcessTtyConnector c = connector;
        if (c != null && c.getProcess().isAlive()) return true;
        try {
            ProcessBuilder pb = new ProcessBuilder(SHELL).directory(workingDirectory).redirectErrorStream(true);
            pb.environment().put("TERM", "dumb");
            Process process = pb.start();
            pending.set(0);
            stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            connector = new ProcessTtyConnector(process);
            Thread reader = new Thread(() -> readOutput(process), "terminal-" + tabName.trim());
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (IOException e) {
            textBuffer.writeOutput("Cannot start bash: " + e.getMessage() + "\n");
            return false;
        }
    }

    /** Copies the shell's output into the buffer; a done mark ends one command and is left out. */
    private void readOutput(Process process) {
        StringBuilder line = new StringBuilder();
        boolean lineShown = false;
        char[] chunk = new char[8192];
        try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            int n;
            while ((n = in.read(chunk)) > 0) {
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    line.append(chunk[i]);
                    if (chunk[i] != '\n') continue;
                    int mark = line.indexOf(DONE_MARK);
                    if (mark >= 0) {
                        if (mark > 0 || lineShown) out.append(line, 0, mark).append('\n');
                        textBuffer.writeOutput(out.toString());
                        out.setLength(0);
                        pending.updateAndGet(p -> Math.max(0, p - 1));
                    } else {
                        out.append(line);
                    }
                    line.setLength(0);
                    lineShown = false;
                }
                // A line still without its newline is shown too, unless it may hold the start of a mark.
                if (line.length() > 0 && line.indexOf("_") < 0) {
                    out.append(line);
                    line.setLength(0);
                    lineShown = true;
                }
                if (out.length() > 0) textBuffer.writeOutput(out.toString());
            }
        } catch (IOException ignored) {
            // the shell went away
        }
        pending.set(0);
    }
}
