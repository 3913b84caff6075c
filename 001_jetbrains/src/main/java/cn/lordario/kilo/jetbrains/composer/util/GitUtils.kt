/*
 * Runs git as a child process in a given directory and turns its output into text summaries or
 * GitCommit records. Each public method first confirms that `git --version` prints something and
 * that the directory is inside a work tree, then runs git commands through executeCommand, which
 * throws with the stderr text on a nonzero exit. getWorkingState and getCommitInfo turn any
 * Throwable into a returned error string and pass successful text through truncateOutput, while
 * searchCommits returns an empty list on failure. Calls share no state beyond the logger and the
 * line limit.
 */
package cn.lordario.kilo.jetbrains.composer.util

import cn.lordario.kilo.jetbrains.common.Logger
import java.io.File

object GitUtils {
    private val logger = Logger.getInstance(GitUtils::class.java)
    private const val GIT_OUTPUT_LINE_LIMIT = 500

    /**
     * Requires at least one character, so an empty string is false; uppercase hex also passes
     * because of IGNORE_CASE.
     */
    private fun String.isValidCommitHash(): Boolean {
        return this.matches(Regex("^[a-f0-9]+$", RegexOption.IGNORE_CASE))
    }

    fun getWorkingState(cwd: String): String {
        return try {
            if (!checkGitInstalled(cwd)) {
                throw IllegalArgumentException("Git is not installed")
            }

            if (!checkGitRepo(cwd)) {
                throw IllegalArgumentException("Not a git repository")
            }

            // A clean tree gives empty status, and the caller then gets "Failed to get working
            // state: No changes in working directory".
            val gitStatus = executeCommand("git status --short", cwd).trim()
            if (gitStatus.isEmpty()) {
                throw IllegalArgumentException("No changes in working directory")
            }

            // Diffing against HEAD covers staged and unstaged edits, while untracked files show up
            // only in the status list above.
            val gitDiff = executeCommand("git diff HEAD", cwd).trim()

            val output = "Working directory changes:\n\n$gitStatus\n\n$gitDiff".trim()
            truncateOutput(output)
        } catch (e: Throwable) {
            logger.warn("Error getting working state: ", e)
            val errorMessage = e.message ?: "Unknown error"
            "Failed to get working state: $errorMessage"
        }
    }

    fun getCommitInfo(hash: String, cwd: String): String {
        return try {
            if (!checkGitInstalled(cwd)) {
                throw IllegalArgumentException("Git is not installed")
            }

            if (!checkGitRepo(cwd)) {
                throw IllegalArgumentException("Not a git repository")
            }

            // The reference is passed as its own argument, so refusing a leading dash stops git
            // from reading it as an option.
            if (hash.isBlank() || hash.startsWith("-")) {
                throw IllegalArgumentException("Invalid commit reference")
            }

            // Header lines: full hash, short hash, subject, author, date, body
            val infoOutput =
                executeCommand(listOf("git", "show", "--format=%H%n%h%n%s%n%an%n%ad%n%b", "--no-patch", hash), cwd)
                    .trim()
            // Fewer than five lines makes the indexing below throw, and that becomes the returned
            // error string; trim drops an empty body, leaving exactly five lines.
            val lines = infoOutput.lines()
            val fullHash = lines[0]
            val shortHash = lines[1]
            val subject = lines[2]
            val author = lines[3]
            val date = lines[4]
            // Only the sixth line is taken as the body.
            val body = lines.getOrNull(5) ?: ""

            val summary = buildString {
                appendLine("Commit: $shortHash ($fullHash)")
                appendLine("Author: $author")
                appendLine("Date: $date")
                appendLine("\nMessage: $subject")
                if (body.isNotBlank()) {
                    appendLine("\nDescription:\n$body")
                }
                appendLine("\nFiles Changed:")
                appendLine(executeCommand(listOf("git", "show", "--stat", hash), cwd).trim())
                appendLine("\nFull Changes:\n\n")
                appendLine(executeCommand(listOf("git", "show", hash), cwd).trim())
            }

            truncateOutput(summary)
        } catch (e: Throwable) {
            logger.warn("Error getting commit info: ", e)
            "Error fetching commit info: ${e.message}"
        }
    }

    fun searchCommits(query: String, cwd: String): List<GitCommit> {
        return try {
            if (!checkGitInstalled(cwd)) {
                logger.warn("Git is not installed")
                return emptyList()
            }

            if (!checkGitRepo(cwd)) {
                logger.warn("Not a git repository")
                return emptyList()
            }

            // Returns at most ten matches, and git treats the query as a case-insensitive pattern
            // over commit messages.
            val grep = listOf(
                "git", "log", "-n", "10", "--format=%H%n%h%n%s%n%an%n%ad", "--date=short",
                "--grep=$query", "--regexp-ignore-case"
            )
            // Here the query is a revision, and `-n 1` keeps just that commit.
            val appendCommand = listOf(
                "git", "log", "-n", "1", "--format=%H%n%h%n%s%n%an%n%ad", "--date=short",
                "--author-date-order", query
            )

            // An unknown revision or bad pattern makes git exit nonzero, the exception is caught,
            // and the result is an empty list.
            var output = executeCommand(grep, cwd)

            // Fall back to looking the query up as a commit hash when the message search finds nothing
            if (output.isBlank() && query.isValidCommitHash()) {
                output = executeCommand(appendCommand, cwd)
            }

            if (output.isBlank()) {
                return emptyList()
            }

            // Each commit spans five lines matching the format above
            output.trim()
                .lines()
                .filter { it != "--" }
                .chunked(5)
                .mapNotNull { chunk ->
                    if (chunk.size == 5) {
                        // A final chunk shorter than five lines is dropped; twelve lines give two
                        // commits and discard two.
                        GitCommit(
                            hash = chunk[0],
                            shortHash = chunk[1],
                            subject = chunk[2],
                            author = chunk[3],
                            date = chunk[4]
                        )
                    } else null
                }
        } catch (e: Throwable) {
            logger.warn("Error searching commits: ", e)
            emptyList()
        }
    }

    /**
     * If git cannot be started at all, `start()` throws and the check reports false.
     */
    private fun checkGitInstalled(cwd: String): Boolean {
        return try {
            val output = executeCommand("git --version", cwd)
            output.isNotBlank()
        } catch (e: Throwable) {
            logger.warn("Error checking git installation: ", e)
            false
        }
    }

    private fun checkGitRepo(cwd: String): Boolean {
        return try {
            // Outside a repository rev-parse exits nonzero, executeCommand throws, and the check
            // yields false.
            executeCommand("git rev-parse --is-inside-work-tree", cwd).trim() == "true"
        } catch (e: Throwable) {
            false
        }
    }

    private fun executeCommand(command: String, cwd: String): String {
        // Splitting on single spaces only suits fixed commands without quoted or spaced arguments.
        return executeCommand(command.split(" "), cwd)
    }

    private fun executeCommand(command: List<String>, cwd: String): String {
        val process = ProcessBuilder()
            .command(command)
            .directory(File(cwd))
            .redirectOutput(ProcessBuilder.Redirect.PIPE)
            .redirectError(ProcessBuilder.Redirect.PIPE)
            .start()

        // Stdout is drained fully before waiting, so the child does not block on a full output
        // pipe; stderr is read only after exit.
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor()

        if (process.exitValue() != 0) {
            val error = process.errorStream.bufferedReader().readText()
            throw Exception(error)
        }

        return output
    }

    // Keeps the first 100 and the last 400 lines when the output is too long
    private fun truncateOutput(content: String): String {
        val lines = content.lines()
        // Exactly 500 lines pass through unchanged.
        if (lines.size <= GIT_OUTPUT_LINE_LIMIT) {
            return content
        }

        val beforeLimit = 100
        // With 750 lines the result is the first 100, a "[...250 lines omitted...]" marker and the
        // last 400.
        val afterLimit = GIT_OUTPUT_LINE_LIMIT - beforeLimit

        return buildString {
            append(lines.take(beforeLimit).joinToString("\n"))
            append("\n[...${lines.size - GIT_OUTPUT_LINE_LIMIT} lines omitted...]\n")
            append(lines.takeLast(afterLimit).joinToString("\n"))
        }
    }
}
