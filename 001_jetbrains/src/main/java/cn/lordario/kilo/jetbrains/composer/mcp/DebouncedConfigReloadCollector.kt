/*
 * Each Unit emitted into this collector runs the hub's debounced config reload, and emit suspends
 * until that call returns.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import kotlinx.coroutines.flow.FlowCollector

/**
 * 配置变更通知的 flow collector：每次通知都交给 [McpHub.performDebouncedConfigReload] 处理。
 */
internal class DebouncedConfigReloadCollector(private val hub: McpHub) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        hub.performDebouncedConfigReload()
    }
}
