/*
 * Delegates to composer.presentMultipleDiff for checkpoint timestamp ts, passing false.
 */
package cn.lordario.kilo.jetbrains.composer

suspend fun ComposerProvider.presentCheckpointDiff(ts: Long) {
    composer.presentMultipleDiff(ts, false)
}
