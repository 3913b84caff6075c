package cn.lordario.kilo.jetbrains.edit

/**
 * SAME: an original line the answer kept; NEW: a line the answer added; OLD: an original line the
 * answer dropped; PENDING: an original line the answer has not reached yet.
 */
enum class DiffLineType { SAME, NEW, OLD, PENDING }

data class DiffLine(val type: DiffLineType, val text: String)

/**
 * The code lines of a model's answer so far. A fenced answer gives the lines inside its first
 * fence (any text around it is dropped); while the answer is still streaming, its last line may
 * be incomplete and is left out.
 */
fun answerLines(answer: String, finished: Boolean): List<String> {
    var lines = answer.replace("\r\n", "\n").split("\n")
    if (!finished) lines = lines.dropLast(1)
    val open = lines.indexOfFirst { it.trimStart().startsWith("```") }
    if (open >= 0) {
        val body = lines.drop(open + 1)
        val close = body.indexOfFirst { it.trimStart().startsWith("```") }
        lines = if (close >= 0) body.take(close) else body
    }
    if (finished) lines = lines.dropLastWhile { it.isBlank() }
    return lines
}

/**
 * Lines that match almost anywhere (blank, a lone brace).
 */
private fun isWeak(line: String): Boolean = line.trim().length <= 1

/**
 * Turns the answer lines so far into editor lines against the original lines: each answer line
 * is matched with the first original line at or after the last match that has the same text
 * (ignoring indentation); the original lines it skips are OLD. A blank line or lone brace may only
 * skip as many original lines as answer lines were added since the last match (the lines they
 * replace). Unmatched answer lines are NEW. The original lines after the last match are OLD once
 * the answer is finished, PENDING before.
 */
fun streamDiff(oldLines: List<String>, newLines: List<String>, finished: Boolean): List<DiffLine> {
    val result = ArrayList<DiffLine>()
    var next = 0
    var addedSinceMatch = 0
    for (line in newLines) {
        val key = line.trim()
        val last = if (isWeak(line)) minOf(next + addedSinceMatch, oldLines.size - 1) else oldLines.size - 1
        val match = (next..last).firstOrNull { oldLines[it].trim() == key }
        if (match == null) {
            result.add(DiffLine(DiffLineType.NEW, line))
            addedSinceMatch++
            continue
        }
        for (i in next until match) result.add(DiffLine(DiffLineType.OLD, oldLines[i]))
        result.add(DiffLine(DiffLineType.SAME, line))
        next = match + 1
        addedSinceMatch = 0
    }
    val rest = if (finished) DiffLineType.OLD else DiffLineType.PENDING
    for (i in next until oldLines.size) result.add(DiffLine(rest, oldLines[i]))
    return result
}

/**
 * The text the editor shows for the diff: every line but the dropped ones.
 */
fun editorText(diff: List<DiffLine>): String =
    diff.filter { it.type != DiffLineType.OLD }.joinToString("\n") { it.text }
