/*
 * Runs a shell command through the terminal service against the provider's composer, suspending
 * until `runShell` returns.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.service.TerminalService

internal class HandleRunCommand(
    private val terminalService: TerminalService,
    private val provider: ComposerProvider,
    private val command: String,
) {
    suspend fun run() {
        terminalService.runShell(provider.composer, command)
    }
}
