// Stand-in for the IntelliJ Platform's CommitMessageI (called members only).
package com.intellij.openapi.vcs;

public interface CommitMessageI {
    void setCommitMessage(String currentDescription);
}
