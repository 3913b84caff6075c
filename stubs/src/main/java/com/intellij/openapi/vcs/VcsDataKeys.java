// Stand-in for the IntelliJ Platform's VcsDataKeys (called members only).
package com.intellij.openapi.vcs;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.vcs.commit.CommitWorkflowHandler;

public interface VcsDataKeys {
    DataKey<CommitWorkflowHandler> COMMIT_WORKFLOW_HANDLER = DataKey.create("Vcs.CommitWorkflowHandler");
    DataKey<CommitMessageI> COMMIT_MESSAGE_CONTROL = DataKey.create("Vcs.MessageActionGroup");
}
