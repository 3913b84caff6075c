/*
 * Keeps checkpoint snapshots of the project's files in a separate git repository stored under the
 * IDE config folder, whose work tree points at the project base path. init() records the task and
 * starts creating that repository in the background, and every later command runs with
 * checkpointsDir as its working directory, so init() must be called first. commit() stages
 * everything and records a commit, resetToCommit() rolls project files back to one, and
 * getDiffSet() and hasFileDiffs() compare two commits, or a commit and the current files. The
 * shared state is the task's paths plus the last checkpoint hash.
 */
package cn.lordario.kilo.jetbrains.composer.service

import cn.lordario.kilo.jetbrains.composer.ClineIgnoreController
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import git4idea.commands.Git
import git4idea.commands.GitCommand
import git4idea.commands.GitCommandResult
import git4idea.commands.GitLineHandler
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class CheckpointTracker(private val project: Project) {
    /**
     * Scope for background git work; init() uses it so that it returns before the repository
     * exists.
     */
    val ioCoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Project root, used as the shadow repository's work tree and as the path passed to every add;
     * the constructor throws if the project has no base path.
     */
    private val workingDir = Path.of(project.basePath!!)
    private var taskId: String? = null
    private val log = Logger.getInstance(CheckpointTracker::class.java)
    private var lastCheckpointHash: String? = null
    private var checkpointsDir: Path? = null
    private var shadowGitDir: Path? = null


    fun init(taskId: String) {
        val basePath = project.basePath ?: throw IllegalStateException("No project base path found.")
        val workingDir = File(basePath).toPath()

        this.taskId = taskId
        // One checkpoint folder per task id, so tasks do not share history.
        this.checkpointsDir = workingDir.resolve("${PathManager.getConfigPath()}/coderider_checkouts").resolve(taskId)

        this.shadowGitDir = checkpointsDir?.resolve(".git")

        ioCoroutineScope.launch {
            initShadowGit()
        }
    }

    private fun git(): Git = Git.getInstance()

    private fun runGitCommand(gitCommand: GitCommand, vararg params: String): GitCommandResult {
        // Throws if init() has not set checkpointsDir; running from that folder makes git use the
        // shadow .git rather than any repository in the project.
        val handler = GitLineHandler(project, checkpointsDir!!.toFile(), gitCommand)
        handler.setSilent(true)
        handler.addParameters(*params)
        val startTime = System.currentTimeMillis()
        val result = git().runCommand(handler)
        val duration = System.currentTimeMillis() - startTime

        log.info("runGitCommand: pwd=${checkpointsDir} command=$gitCommand params=${params.joinToString()} error=${result.errorOutputAsJoinedString} duration=${duration}ms")
        return result
    }

    private suspend fun runGitCommandSuspend(gitCommand: GitCommand, vararg params: String): GitCommandResult =
        withContext(Dispatchers.IO) { runGitCommand(gitCommand, *params) }

    /**
     * Synchronized so a commit() arriving while the background init is still running waits for it
     * instead of building the repository twice; the existence check makes repeat calls cheap.
     */
    @Synchronized
    private fun initShadowGit() {
        if (Files.exists(shadowGitDir)) return

        Files.createDirectories(checkpointsDir)

        runGitCommand(GitCommand.INIT)
        // Points the shadow repository at the project folder, so add and reset act on real project
        // files while history stays outside the project.
        runGitCommand(GitCommand.CONFIG, "--local", "core.worktree", workingDir.toString())
        runGitCommand(GitCommand.CONFIG, "--local", "user.name", "CodeRider-Kilo Checkpoint")
        runGitCommand(GitCommand.CONFIG, "--local", "user.email", "noreply@example.com")
        runGitCommand(GitCommand.CONFIG, "--local", "commit.gpgSign", "false")

        runGitCommand(GitCommand.CONFIG, "--local", "commit.gpgSign", "false")

        // Stages and commits the starting state, giving getDiffSet() and hasFileDiffs() a root
        // commit to fall back on.
        runGitCommand(GitCommand.ADD, workingDir.toString())
        runGitCommand(GitCommand.COMMIT, "--allow-empty", "-m", "initial commit")
    }

    suspend fun commit(): String? = withContext(Dispatchers.IO) {
        // Ensure shadow git exists; an init still running (the one init() starts) is waited for.
        initShadowGit()

        runGitCommandSuspend(GitCommand.ADD, workingDir.toString())

        // --allow-empty makes a commit even when nothing changed, so each checkpoint call still
        // yields its own hash.
        val commitResult = runGitCommandSuspend(GitCommand.COMMIT, "--allow-empty", "-m", "checkpoint")
        if (commitResult.success()) {
            // The hash is read back with rev-parse HEAD; if that fails, null is both stored and
            // returned.
            val hash = getHeadCommitHash()
            lastCheckpointHash = hash
            return@withContext hash
        } else {
            log.warn("Failed to commit checkpoint: ${commitResult.errorOutputAsJoinedString}")
            return@withContext null
        }

    }

    private fun getHeadCommitHash(): String? {
        val result = runGitCommand(GitCommand.REV_PARSE, "HEAD")
        if (result.success()) {
            // rev-parse prints the full hash as its only line.
            return result.output.firstOrNull()
        }
        return null
    }

    fun resetToCommit(commitHash: String): Boolean {
        // A hard reset overwrites tracked project files with the checkpoint's content; the VFS
        // refresh then makes the IDE reload them from disk.
        val result = runGitCommand(GitCommand.RESET, "--hard", commitHash)
        if (result.success()) {
            VfsUtil.markDirtyAndRefresh(true, true, true, workingDir.toFile())
            return true
        }
        return false
    }

    private suspend fun getGitContent(commit: String, path: String): String {
        return try {
            // "commit:path" asks git for the file as stored in that commit; output lines are
            // rejoined with "\n", which drops a final newline.
            val result = runGitCommandSuspend(GitCommand.SHOW, "$commit:$path")
            result.output.joinToString("\n")
        } catch (e: Exception) {
            ""
        }
    }

    suspend fun getDiffSet(lhsHash: String? = null, rhsHash: String? = null): List<FileDiff> =
        withContext(Dispatchers.IO) {
            val startTotal = System.currentTimeMillis()
            val clineIgnoreController = project.service<ClineIgnoreController>()
            // With no lhsHash the root commit is used; rev-list with --max-parents=0 lists commits
            // without parents, and the first line is taken.
            val firstCommitHash = lhsHash ?: run {
                val result = runGitCommand(GitCommand.REV_LIST, "--max-parents=0", "HEAD")
                if (!result.success()) {
                    log.warn("Failed to resolve base hash: ${result.errorOutputAsJoinedString}")
                    return@withContext emptyList()
                }
                // Empty output means no base could be found, so the call returns no diffs.
                result.output.firstOrNull()?.trim() ?: return@withContext emptyList()
            }

            // 1. 确保新改动被 add 到暂存区
            runGitCommandSuspend(GitCommand.ADD, workingDir.toString())

            // 2. 解析 diff 范围
            val diffRange = if (rhsHash != null) "$firstCommitHash..$rhsHash" else firstCommitHash

            // 3. 获取变动文件列表
            val diffResult = runGitCommandSuspend(GitCommand.DIFF, "--name-only", diffRange)
            // Any git failure yields an empty list, so callers cannot tell an error from no
            // changes.
            if (!diffResult.success()) {
                log.warn("Failed to get diff summary: ${diffResult.errorOutputAsJoinedString}")
                return@withContext emptyList()
            }

            // Blank lines are dropped; each remaining line is a path relative to the project root.
            val changedFiles = diffResult.output.mapNotNull { it.trim().ifEmpty { null } }

            // 4. 串行读取具体内容
            val diffs = changedFiles.mapNotNull { filePath ->
                val startFile = System.currentTimeMillis()
                // Files refused by ClineIgnoreController are left out of the result entirely.
                if (!clineIgnoreController.validateAccess(filePath)) {
                    log.info("getDiffSet: Skipped $filePath due to validateAccess")
                    null
                } else {
                    val absolutePath = workingDir.resolve(filePath).toString()

                    // Read for every changed file; a file added after the base commit has no
                    // content there and ends up as "" unless git output says otherwise.
                    val before = getGitContent(firstCommitHash, filePath)
                    // With no rhsHash, the range compares against the working tree, so "after" is
                    // read from disk, with CRLF and one trailing newline normalised to match the
                    // git output; a deleted or unreadable file reads as "".
                    val after = if (rhsHash == null) {
                        try {
                            val p = workingDir.resolve(filePath)
                            // Example: "a\r\nb\r\n" becomes "a\nb", the same form git show yields
                            // after its lines are joined.
                            if (Files.exists(p)) Files.readString(p, Charsets.UTF_8).replace("\r\n", "\n").removeSuffix("\n") else ""
                        } catch (e: Exception) {
                            ""
                        }
                    } else {
                        // With rhsHash both sides come from commits, so disk content is ignored.
                        getGitContent(rhsHash, filePath)
                    }

                    log.info("getDiffSet: Processed $filePath in ${System.currentTimeMillis() - startFile}ms")
                    FileDiff(filePath, absolutePath, before, after)
                }
            }

            log.info("getDiffSet: Total ${diffs.size} diffs, took ${System.currentTimeMillis() - startTotal}ms")
            diffs
        }

    /**
     * Checks if there are any file-level differences between two commits in this repository.
     *
     * @param lhsHash The starting commit hash (if null, defaults to the root commit)
     * @param rhsHash The ending commit hash
     * @return boolean indicating if there are file differences between the commits
     */
    fun hasFileDiffs(lhsHash: String? = null, rhsHash: String): Boolean {
        // Same root-commit fallback as getDiffSet(), but any failure returns false, so false means
        // either no differences or that they could not be checked.
        val baseHash = lhsHash ?: run {
            val result = runGitCommand(GitCommand.REV_LIST, "--max-parents=0", "HEAD")
            if (!result.success()) return false
            result.output.firstOrNull()?.trim() ?: return false
        }

        // The two-dot range compares the two commits' trees directly; for example, "abc..def"
        // lists every file that differs between them.
        val diffRange = "$baseHash..$rhsHash"

        val diffResult = runGitCommand(GitCommand.DIFF, "--name-only", diffRange)
        if (!diffResult.success()) return false

        val changedFiles = diffResult.output.mapNotNull { it.trim().ifEmpty { null } }
        return changedFiles.isNotEmpty()
    }
}
