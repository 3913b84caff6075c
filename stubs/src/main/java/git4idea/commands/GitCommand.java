// Stand-in for git4idea's GitCommand (called members only).
package git4idea.commands;

public final class GitCommand {
    public static final GitCommand INIT = new GitCommand("init");
    public static final GitCommand CONFIG = new GitCommand("config");
    public static final GitCommand ADD = new GitCommand("add");
    public static final GitCommand COMMIT = new GitCommand("commit");
    public static final GitCommand REV_PARSE = new GitCommand("rev-parse");
    public static final GitCommand RESET = new GitCommand("reset");
    public static final GitCommand SHOW = new GitCommand("show");
    public static final GitCommand REV_LIST = new GitCommand("rev-list");
    public static final GitCommand DIFF = new GitCommand("diff");

    private final String name;

    private GitCommand(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
