// Stand-in for the IntelliJ Platform's CommitWorkflowHandler (type only).
package com.intellij.vcs.commit;

public interface CommitWorkflowHandler {
}
