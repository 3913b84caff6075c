package cn.lordario.kilo.jetbrains.composer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fill the input field with text without sending.
 */
suspend fun ComposerProvider.handleFillInput(text: String) {
    // This runs on the Main dispatcher, so the webview posts and composer calls below happen on
    // the UI thread.
    withContext(Dispatchers.Main) {
        fillInputOnMain(text)
    }
}
