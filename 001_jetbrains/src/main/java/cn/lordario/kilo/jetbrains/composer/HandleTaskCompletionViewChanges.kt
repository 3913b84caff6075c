/*
 * Shows the multi-diff for a checkpoint; `toLong` throws NumberFormatException when the checkpoint
 * string is not numeric.
 */
package cn.lordario.kilo.jetbrains.composer

internal class HandleTaskCompletionViewChanges(
    private val provider: ComposerProvider,
    private val checkpointNumber: String
) {
    suspend fun run() {
        provider.composer.presentMultipleDiff(checkpointNumber.toLong(), true)
    }
}
