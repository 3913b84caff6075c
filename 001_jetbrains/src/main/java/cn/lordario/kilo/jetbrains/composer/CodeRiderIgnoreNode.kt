/*
 * Holds gitignore-style rules, built from text or a UTF-8 stream, and answers whether a
 * slash-separated path is ignored. Blank lines, lines starting with "#" and a lone slash are
 * dropped before rules are built. ignores first checks a per-instance cache. On a miss, it walks
 * the path upward with the checkIgnored inherited from JGit's IgnoreNode, and it caches the
 * verdict for every path it visits.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import org.eclipse.jgit.ignore.IgnoreNode
import java.io.InputStream
import java.util.LinkedList

/**
 * The same list is handed to IgnoreNode, and add and parse append to it.
 */
class CodeRiderIgnoreNode(private val ignoreRules: MutableList<CodeRiderIgnoreRule> = mutableListOf()) : IgnoreNode(ignoreRules) {
    private val logger = Logger.getInstance("CodeRiderIgnoreNode")

    /**
     * Maps a path string to its verdict; entries are written only by checkPathIgnored and never
     * removed here.
     */
    private val cache = mutableMapOf<String, Boolean>()

    companion object {
        private const val SLASH = "/"
    }

    fun getIgnoreRules(): MutableList<CodeRiderIgnoreRule> {
        return ignoreRules
    }

    /**
     * Adds a rule for every non-blank line of [text] that is neither a comment nor a lone slash.
     */
    fun add(text: String) : CodeRiderIgnoreNode {
        text.lines()
            .filter { it.isNotBlank() && !it.startsWith("#") && it != SLASH }
            .forEach { ignoreRules.add(CodeRiderIgnoreRule(it)) }
        return this
    }

    override fun parse(`in`: InputStream) {
        parse(null, `in`)
    }

    override fun parse(sourceName: String?, `in`: InputStream) {
        `in`.bufferedReader(Charsets.UTF_8).lines().forEach { txt ->
            if (txt.isNotEmpty() && !txt.startsWith("#") && txt != SLASH) {
                val rule = CodeRiderIgnoreRule(txt)
                // Rules that FastIgnoreRule reports as empty are skipped.
                if (!rule.isEmpty) {
                    ignoreRules.add(rule)
                }
            }
        }
    }

    fun ignores(filePath: String, isDirectory: Boolean): Boolean {
        val path = pathConvert(filePath)
        return cache[path]?: checkPathIgnored(path, isDirectory)
    }

    private fun pathConvert(path: String): String {
        return path
    }

    // Walks from the full path up through its parents; the first decisive match is cached for every path visited.
    private fun checkPathIgnored(path: String, isDirectory: Boolean): Boolean {
        var currentPathIsDirectory = isDirectory
        val slices = LinkedList(path.split(SLASH))
        val pendingPath = mutableListOf<String>()
        while (slices.isNotEmpty()) {
            val currentPath = slices.removeLast()
            // For "a/b/c.txt", the candidates are "a/b/c.txt" with the caller's isDirectory flag,
            // then "a/b" and "a" as directories.
            val parentPath = if (slices.isEmpty()) "" else slices.joinToString(separator = SLASH, postfix = SLASH)
            val candidatePath = parentPath + currentPath
            pendingPath.add(candidatePath)
            // A null result means no rule decided this candidate, so the walk moves on to its
            // parent.
            checkIgnored(candidatePath, currentPathIsDirectory)?.let {
                pendingPath.forEach { path ->
                    cache[path] = it
                }
                return it
            }
            currentPathIsDirectory = true
        }
        // No ancestor matched, so every visited path is cached as not ignored.
        pendingPath.forEach { cache[it] = false }
        return false
    }
}
