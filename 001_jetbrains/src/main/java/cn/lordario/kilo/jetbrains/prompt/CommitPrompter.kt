package cn.lordario.kilo.jetbrains.prompt

import com.intellij.openapi.vcs.changes.Change

/**
 * The prompt that asks a model for a commit message.
 */
object CommitPrompter {

    /**
     * One changed file: its path, the kind of change and its lines (the whole text of a new or
     * deleted file, the unified diff of a modified one).
     */
    data class FileChange(
        val path: String,
        val type: Change.Type,
        val diffs: List<String>,
    )

    /** Lines sent per file; the rest is cut. */
    private const val MAX_LINES_PER_FILE = 200

    /** Characters sent for all files together; the files after the limit are only named. */
    private const val MAX_CHARS = 12000

    /**
     * Each file goes in a <file> element with its path and change kind (NEW, DELETED,
     * MODIFICATION, MOVED). language is the project's main programming language, if known.
     */
    fun generateSummaryPrompt(fileChanges: List<FileChange>, language: String): String {
        val sb = StringBuilder()
        sb.append("Write a git commit message for the changes below. Start with a short summary line ")
            .append("(at most 72 characters) in the imperative mood; if needed, add a blank line and ")
            .append("a few lines on what changed and why. Reply with the commit message only.")
        if (language.isNotBlank()) sb.append(" The project is mainly written in ").append(language).append('.')
        sb.append("\n\n")
        var budget = MAX_CHARS
        for (change in fileChanges) {
            val lines = change.diffs.dropLastWhile { it.isEmpty() }
            val shown = lines.take(MAX_LINES_PER_FILE).joinToString("\n")
            val body = if (shown.length <= budget) shown else ""
            budget -= body.length
            sb.append("<file path=\"").append(change.path).append("\" change=\"").append(change.type.name).append("\">\n")
            if (body.isNotEmpty()) sb.append(body).append('\n')
            if (lines.size > MAX_LINES_PER_FILE || body.length < shown.length) sb.append("(cut)\n")
            sb.append("</file>\n")
        }
        return sb.toString()
    }
}
