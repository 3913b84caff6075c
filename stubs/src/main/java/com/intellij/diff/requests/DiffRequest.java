// Stand-in for the IntelliJ Platform's DiffRequest (called members only).
package com.intellij.diff.requests;

public abstract class DiffRequest {
    public abstract String getTitle();
}
