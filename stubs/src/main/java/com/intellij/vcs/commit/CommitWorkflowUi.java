// Stand-in for the IntelliJ Platform's CommitWorkflowUi (called members only).
package com.intellij.vcs.commit;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.changes.Change;

import java.util.List;

public interface CommitWorkflowUi {
    List<Change> getIncludedChanges();

    List<FilePath> getIncludedUnversionedFiles();
}
