// Stand-in for the IntelliJ Platform's ClientId (called members only).
package com.intellij.codeWithMe;

public final class ClientId {
    /** No remote clients here, so there is never a current one. */
    public static final ClientId currentOrNull = null;

    private ClientId() {
    }
}
