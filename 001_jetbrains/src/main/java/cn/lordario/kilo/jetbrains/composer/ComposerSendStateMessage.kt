/*
 * Sends the given state to the webview as a state-type ExtensionMessage through the project's
 * ComposerProvider, scoped by this composer's taskId.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.dto.ExtensionMessage
import cn.lordario.kilo.jetbrains.composer.dto.ExtensionState

internal fun Composer.sendStateMessage(state: ExtensionState) {
    project.getService(ComposerProvider::class.java).sendToWebview(
        ExtensionMessage(
            ExtensionMessage.Type.state,
            state = state

        ),
        taskId
    )
}
