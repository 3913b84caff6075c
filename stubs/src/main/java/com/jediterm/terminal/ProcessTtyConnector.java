// Stand-in for JediTerm's ProcessTtyConnector (called members only): a connector over a plain process.
package com.jediterm.terminal;

public class ProcessTtyConnector implements TtyConnector {
    private final Process process;

    public ProcessTtyConnector(Process process) {
        this.process = process;
    }

    public Process getProcess() {
        return process;
    }

    /** Ends the process and everything it started. */
    @Override
    public void close() {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
