/*
 * Each Unit emitted into this collector runs the hub's webview server-change notification, and
 * emit suspends until that call finishes.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import kotlinx.coroutines.flow.FlowCollector

/**
 * 服务器状态变化通知的 flow collector：每次通知都交给 [McpHub.performNotifyWebviewOfServerChanges] 处理。
 */
internal class WebviewNotifyCollector(private val hub: McpHub) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        hub.performNotifyWebviewOfServerChanges()
    }
}
