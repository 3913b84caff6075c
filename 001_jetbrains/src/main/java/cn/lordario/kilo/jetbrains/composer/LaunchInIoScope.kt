package cn.lordario.kilo.jetbrains.composer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launch the block in a new coroutine of this scope
 */
internal fun CoroutineScope.launchInIOScope(block: suspend CoroutineScope.() -> Unit) {
    // Runs on this scope's own dispatcher; no IO dispatcher is chosen here.
    launch {
        block()
    }
}
