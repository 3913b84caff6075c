// Stand-in for git4idea's GitLineHandler (called members only).
package git4idea.commands;

import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GitLineHandler {
    private final File directory;
    private final GitCommand command;
    private final List<String> parameters = new ArrayList<>();

    public GitLineHandler(Project project, File directory, GitCommand command) {
        this.directory = directory;
        this.command = command;
    }

    /**
     * This is ignored here, while in git4idea it keeps the command out of the VCS console log.
     */
    public void setSilent(boolean silent) {
    }

    public void addParameters(String... parameters) {
        Collections.addAll(this.parameters, parameters);
    }

    File getDirectory() {
        return directory;
    }

    /** The git command line: {@code git <command> <parameters>}. */
    List<String> commandLine() {
        List<String> line = new ArrayList<>();
        line.add("git");
        line.add(command.name());
        line.addAll(parameters);
        return line;
    }
}
