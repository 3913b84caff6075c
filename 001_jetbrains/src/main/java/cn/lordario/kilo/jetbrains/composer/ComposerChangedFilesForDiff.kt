/*
 * Fetches the checkpoint diff set from lhsHash, passing hash as the second side only when new
 * changes since the last completion are wanted, otherwise null.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.service.FileDiff

internal suspend fun Composer.changedFilesForDiff(
    lhsHash: String?,
    seeNewChangesSinceLastTaskCompletion: Boolean,
    hash: String
): List<FileDiff> {
    return checkpointTracker.getDiffSet(
        lhsHash,
        if (seeNewChangesSinceLastTaskCompletion) hash else null
    )
}
