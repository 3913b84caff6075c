// Stand-in for the IntelliJ Platform's Logger: writes one line per message to stderr. Debug lines
// are written only when the system property "idea.log.debug" is "true".
package com.intellij.openapi.diagnostic;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class Logger {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private final String category;

    protected Logger(String category) {
        this.category = category;
    }

    public static Logger getInstance(String category) {
        return new Logger(category);
    }

    public static Logger getInstance(Class<?> cl) {
        return new Logger("#" + cl.getName());
    }

    public boolean isDebugEnabled() {
        return Boolean.getBoolean("idea.log.debug");
    }

    public boolean isTraceEnabled() {
        // Fixed to false here, so trace(...) drops everything; the platform enables trace per
        // category.
        return false;
    }

    public void trace(String message) {}

    public void debug(String message) {
        if (isDebugEnabled()) log("DEBUG", message, null);
    }

    public void debug(String message, Throwable t) {
        if (isDebugEnabled()) log("DEBUG", message, t);
    }

    public void debug(Throwable t) {
        if (isDebugEnabled()) log("DEBUG", null, t);
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void info(String message, Throwable t) {
        log("INFO", message, t);
    }

    public void info(Throwable t) {
        log("INFO", null, t);
    }

    public void warn(String message) {
        log("WARN", message, null);
    }

    public void warn(String message, Throwable t) {
        log("WARN", message, t);
    }

    public void warn(Throwable t) {
        log("WARN", null, t);
    }

    public void error(String message) {
        log("ERROR", message, null);
    }

    public void error(String message, Throwable t) {
        log("ERROR", message, t);
    }

    public void error(Throwable t) {
        log("ERROR", null, t);
    }

    public void error(String message, String... details) {
        log("ERROR", details.length == 0 ? message : message + " " + String.join("\n", details), null);
    }

    private void log(String level, String message, Throwable t) {
        PrintStream err = System.err;
        StringBuilder sb = new StringBuilder();
        sb.append(LocalTime.now().format(TIME)).append(" [").append(level).append("] ").append(category).append(" - ");
        if (message != null) sb.append(message);
        if (t != null) sb.append(message != null ? " " : "").append(t);
        synchronized (err) {
            err.println(sb);
            // Stack traces print only for ERROR or with debug on; the platform logs them at every
            // level.
            if (t != null && (level.equals("ERROR") || isDebugEnabled())) t.printStackTrace(err);
        }
    }
}
