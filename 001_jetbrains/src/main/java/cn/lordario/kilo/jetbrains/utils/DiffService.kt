package cn.lordario.kilo.jetbrains.utils

/**
 * Line counts for usage tracking.
 */
object DiffService {

    /**
     * Counts off the calling thread and then calls back with (lines added, lines deleted). A line
     * that changed counts once as deleted and once as added.
     */
    fun submitDiff(original: String, modified: String, callback: (Pair<Int, Int>) -> Unit) {
        defaultLaunchInScope {
            val (_, _, edits) = diffLines(original, modified)
            val added = edits.sumOf { it.lengthB }
            val deleted = edits.sumOf { it.lengthA }
            callback(Pair(added, deleted))
        }
    }
}
