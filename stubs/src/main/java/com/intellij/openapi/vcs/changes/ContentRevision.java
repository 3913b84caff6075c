// Stand-in for the IntelliJ Platform's ContentRevision (called members only).
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;

public interface ContentRevision {
    String getContent() throws VcsException;

    FilePath getFile();
}
