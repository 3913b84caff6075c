// Stand-in for git4idea's GitCommandResult (called members only).
package git4idea.commands;

import java.util.List;

public class GitCommandResult {
    private final int exitCode;
    private final List<String> output;
    private final List<String> errorOutput;

    GitCommandResult(int exitCode, List<String> output, List<String> errorOutput) {
        this.exitCode = exitCode;
        this.output = output;
        this.errorOutput = errorOutput;
    }

    public boolean success() {
        return exitCode == 0;
    }

    public List<String> getOutput() {
        return output;
    }

    public String getErrorOutputAsJoinedString() {
        return String.join("\n", errorOutput);
    }
}
