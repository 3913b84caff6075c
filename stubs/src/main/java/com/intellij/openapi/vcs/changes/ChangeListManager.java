// Stand-in for the IntelliJ Platform's ChangeListManager over the git command line: the changes are
// those of "git status" for tracked files (before = HEAD, after = the disk); ignored files are those
// "git check-ignore" reports. Outside a git work tree there are no changes and nothing is ignored.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.LocalFilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChangeListManager {
    private static final Logger LOG = Logger.getInstance(ChangeListManager.class);
    private final Project project;

    private ChangeListManager(Project project) {
        this.project = project;
    }

    /**
     * Each call builds a new manager with no state kept between calls, unlike the platform, which
     * keeps one ChangeListManager service per project.
     */
    public static ChangeListManager getInstance(Project project) {
        return new ChangeListManager(project);
    }

    private record Result(int exitCode, byte[] out) {}

    private Result git(String... args) {
        String base = project.getBasePath();
        if (base == null) return new Result(-1, new byte[0]);
        List<String> cmd = new ArrayList<>();
        cmd.add("git");
        cmd.add("-C");
        cmd.add(base);
        cmd.addAll(List.of(args));
        try {
            Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return new Result(-1, out.toByteArray());
            }
            return new Result(process.exitValue(), out.toByteArray());
        } catch (IOException e) {
            LOG.debug("git failed: " + e.getMessage());
            return new Result(-1, new byte[0]);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(-1, new byte[0]);
        }
    }

    /**
     * Runs git status anew on every call, including each getChange lookup, and blocks until it
     * ends; untracked files are left out. The platform instead returns the change lists from its
     * last background update.
     */
    public Collection<Change> getAllChanges() {
        Result r = git("status", "--porcelain=v1", "-z", "--untracked-files=no");
        List<Change> changes = new ArrayList<>();
        if (r.exitCode() != 0) return changes;
        String base = project.getBasePath();
        String[] parts = new String(r.out(), StandardCharsets.UTF_8).split("\0");
        for (int i = 0; i < parts.length; i++) {
            String entry = parts[i];
            if (entry.length() < 4) continue;
            char x = entry.charAt(0);
            char y = entry.charAt(1);
            String path = entry.substring(3);
            String oldPath = path;
            if (x == 'R' || x == 'C') oldPath = i + 1 < parts.length ? parts[++i] : path;
            FilePath after = new LocalFilePath(new File(base, path).getPath(), false);
            FilePath before = new LocalFilePath(new File(base, oldPath).getPath(), false);
            ContentRevision beforeRev = x == 'A' || x == 'C' ? null : new HeadRevision(before, oldPath);
            ContentRevision afterRev = x == 'D' || y == 'D' ? null : new CurrentContentRevision(after);
            if (beforeRev == null && afterRev == null) continue;
            changes.add(new Change(beforeRev, afterRev));
        }
        return changes;
    }

    public Change getChange(VirtualFile file) {
        for (Change c : getAllChanges()) {
            ContentRevision rev = c.getAfterRevision() != null ? c.getAfterRevision() : c.getBeforeRevision();
            if (rev.getFile().getPath().equals(file.getPath())) return c;
        }
        return null;
    }

    public boolean isIgnoredFile(VirtualFile file) {
        if (!file.isInLocalFileSystem()) return false;
        return git("check-ignore", "-q", file.getPath()).exitCode() == 0;
    }

    public boolean isUnversioned(VirtualFile file) {
        if (!file.isInLocalFileSystem()) return false;
        return git("ls-files", "--error-unmatch", file.getPath()).exitCode() == 1 && !isIgnoredFile(file);
    }

    /** The file's content in HEAD, read with "git show". */
    private final class HeadRevision implements ContentRevision {
        private final FilePath file;
        private final String relativePath;

        HeadRevision(FilePath file, String relativePath) {
            this.file = file;
            this.relativePath = relativePath;
        }

        @Override
        public String getContent() throws VcsException {
            Result r = git("show", "HEAD:" + relativePath);
            if (r.exitCode() != 0) throw new VcsException("Cannot read HEAD:" + relativePath);
            return new String(r.out(), StandardCharsets.UTF_8);
        }

        @Override
        public FilePath getFile() {
            return file;
        }
    }
}
