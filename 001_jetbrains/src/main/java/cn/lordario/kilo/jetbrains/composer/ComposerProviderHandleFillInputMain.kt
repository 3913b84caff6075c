package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.getMessage

/**
 * The !! calls throw if browser is null, and by then the first two messages have already been
 * posted.
 */
internal suspend fun ComposerProvider.fillInputOnMain(text: String) {
    // Blank text only triggers a notice. The steps below do not run, and nothing is filled in.
    if (text.isBlank()) {
        composer.notify(getMessage("input.empty"))
        return
    }
    
    // Show the composer
    postMessageToWebview(mapOf("type" to "showClineTask"))
    
    // Also send the chat button action
    postMessageToWebview(mapOf("type" to "action", "action" to "chatButtonClicked"))
    
    // Clear any existing task state
    composer.clearTask(browser!!)
    
    // Update state to refresh UI
    postStateToWebview(browser!!)
    
    // Fill the input without sending
    postMessageToWebview(mapOf("type" to "action", "action" to "fillInput", "text" to text))
}
