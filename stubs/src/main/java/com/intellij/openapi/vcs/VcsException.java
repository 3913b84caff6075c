// Stand-in for the IntelliJ Platform's VcsException (called members only).
package com.intellij.openapi.vcs;

public class VcsException extends Exception {
    public VcsException(String message) {
        super(message);
    }

    public VcsException(Throwable cause) {
        super(cause);
    }
}
