// Stand-in for the IntelliJ Platform's AbstractCommitWorkflowHandler (called members only).
package com.intellij.vcs.commit;

public abstract class AbstractCommitWorkflowHandler<W, U extends CommitWorkflowUi> implements CommitWorkflowHandler {
    public abstract U getUi();
}
