// Stand-in for git4idea's Git (called members only): runs the real git binary.
package git4idea.commands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Git {
    private static final Git INSTANCE = new Git();

    public static Git getInstance() {
        return INSTANCE;
    }

    /** Runs {@code git} in the handler's directory and collects its output lines. */
    public GitCommandResult runCommand(GitLineHandler handler) {
        // This always starts plain git from PATH in the handler's directory, whereas git4idea runs
        // the git executable configured in the IDE.
        ProcessBuilder pb = new ProcessBuilder(handler.commandLine()).directory(handler.getDirectory());
        pb.environment().put("GIT_TERMINAL_PROMPT", "0");
        try {
            Process process = pb.start();
            process.getOutputStream().close();
            CompletableFuture<List<String>> err = CompletableFuture.supplyAsync(() -> lines(process.getErrorStream()));
            List<String> out = lines(process.getInputStream());
            int exitCode = process.waitFor();
            return new GitCommandResult(exitCode, out, err.join());
        } catch (IOException e) {
            return new GitCommandResult(-1, List.of(), List.of(String.valueOf(e.getMessage())));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new GitCommandResult(-1, List.of(), List.of("interrupted"));
        }
    }

    private static List<String> lines(InputStream in) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
        } catch (IOException ignored) {
            // the process went away; keep what was read
        }
        return lines;
    }
}
