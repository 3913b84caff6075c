/*
 * Wraps the given ExtensionState in a state-type ExtensionMessage and sends it to the webview
 * through the project's ComposerProvider service, tagged with this composer's taskId.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.dto.ExtensionMessage
import cn.lordario.kilo.jetbrains.composer.dto.ExtensionState

internal fun Composer.postCleanStateMessage(state: ExtensionState) {
    project.getService(ComposerProvider::class.java).sendToWebview(
        ExtensionMessage(
            ExtensionMessage.Type.state,
            state = state

        ),
        taskId
    )
}
