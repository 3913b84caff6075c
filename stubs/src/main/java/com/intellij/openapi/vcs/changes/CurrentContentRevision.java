// Stand-in for the IntelliJ Platform's CurrentContentRevision: the file's text on disk now.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CurrentContentRevision implements ContentRevision {
    private final FilePath file;

    public CurrentContentRevision(FilePath file) {
        this.file = file;
    }

    /**
     * Always reads the disk as UTF-8, where the platform's CurrentContentRevision takes unsaved
     * document text and the file's own charset into account.
     */
    @Override
    public String getContent() throws VcsException {
        try {
            return Files.isRegularFile(file.getIOFile().toPath()) ? Files.readString(file.getIOFile().toPath(), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new VcsException(e);
        }
    }

    @Override
    public FilePath getFile() {
        return file;
    }

    @Override
    public String toString() {
        return "CurrentContentRevision:" + file;
    }
}
