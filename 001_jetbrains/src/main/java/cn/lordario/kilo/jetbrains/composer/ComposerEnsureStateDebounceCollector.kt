/*
 * Collects debounced Unit signals and answers each one by pushing the composer's current state to
 * the webview.
 */
package cn.lordario.kilo.jetbrains.composer

import kotlinx.coroutines.flow.FlowCollector

internal class ComposerEnsureStateDebounceCollector(private val composer: Composer) :
    FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        composer.internalSendStateToWebview()
    }
}
