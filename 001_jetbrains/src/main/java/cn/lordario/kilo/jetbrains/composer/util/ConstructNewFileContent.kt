package cn.lordario.kilo.jetbrains.composer.util

/**
 * Applies the SEARCH/REPLACE blocks of [diffContent] to [originalContent] through
 * [NewFileContentConstructor]. While streaming ([isFinal] false) the last, possibly cut, line is
 * held back. Returns the new content and the content written so far without the untouched tail.
 */
fun constructNewFileContent(diffContent: String, originalContent: String, isFinal: Boolean): Pair<String, String> {
    val constructor = NewFileContentConstructor(originalContent, isFinal)
    val lines = diffContent.split("\n").toMutableList()
    if (lines.lastOrNull()?.isEmpty() == true || !isFinal) lines.removeAt(lines.size - 1)
    lines.forEach { constructor.processLine(it) }
    return constructor.getResult()
}

/** Offsets of the line starts of [content], plus its length as the end of the last line. */
private fun lineStarts(content: String): List<Int> {
    val starts = mutableListOf(0)
    content.forEachIndexed { i, c -> if (c == '\n' && i + 1 < content.length) starts.add(i + 1) }
    return starts
}

/** End offset (after its newline, if any) of the line that starts at lineStarts[index]. */
private fun lineEnd(content: String, starts: List<Int>, index: Int): Int =
    if (index + 1 < starts.size) starts[index + 1] else content.length

/**
 * Finds [search] in [original] from [startIndex] on, comparing the lines with their leading and
 * trailing whitespace trimmed. Returns the start and end offsets of the matched lines, or null.
 */
fun lineTrimmedFallbackMatch(original: String, search: String, startIndex: Int): Pair<Int, Int>? {
    val originalLines = original.split("\n")
    val searchLines = search.split("\n").toMutableList()
    if (searchLines.lastOrNull() == "") searchLines.removeAt(searchLines.size - 1)
    if (searchLines.isEmpty()) return null
    val starts = lineStarts(original)
    for (i in starts.indices) {
        if (starts[i] < startIndex || i + searchLines.size > originalLines.size) continue
        if (searchLines.indices.all { originalLines[i + it].trim() == searchLines[it].trim() }) {
            return starts[i] to lineEnd(original, starts, i + searchLines.size - 1)
        }
    }
    return null
}

/**
 * For blocks of three lines or more, finds lines in [original] from [startIndex] on whose first
 * and last lines match those of [search] (trimmed) and which have as many lines in between.
 * Returns the start and end offsets of the matched lines, or null.
 */
fun blockAnchorFallbackMatch(original: String, search: String, startIndex: Int): Pair<Int, Int>? {
    val originalLines = original.split("\n")
    val searchLines = search.split("\n").toMutableList()
    if (searchLines.lastOrNull() == "") searchLines.removeAt(searchLines.size - 1)
    if (searchLines.size < 3) return null
    val first = searchLines.first().trim()
    val last = searchLines.last().trim()
    val starts = lineStarts(original)
    for (i in starts.indices) {
        val end = i + searchLines.size - 1
        if (starts[i] < startIndex || end >= originalLines.size) continue
        if (originalLines[i].trim() == first && originalLines[end].trim() == last) {
            return starts[i] to lineEnd(original, starts, end)
        }
    }
    return null
}
