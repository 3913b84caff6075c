/*
 * Passes each streamed ContentBlock to the composer's handleApiChunk, and whenever that returns
 * true, calls cancelRequest on the composer.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock

import kotlinx.coroutines.flow.FlowCollector

internal class ComposerRecursivelyMakeClineRequestsCollector(private val composer: Composer) :
    FlowCollector<ContentBlock> {
    override suspend fun emit(chunk: ContentBlock) {
        if (composer.handleApiChunk(chunk)) {
            composer.cancelRequest()
        }
    }
}
