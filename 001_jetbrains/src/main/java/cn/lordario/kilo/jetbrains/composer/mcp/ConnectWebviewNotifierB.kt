/*
 * run simply asks the hub to notify the webview of server changes.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

private class ConnectWebviewNotifierB(private val hub: McpHub) {
    suspend fun run() {
        hub.notifyWebviewOfServerChanges()
    }
}
