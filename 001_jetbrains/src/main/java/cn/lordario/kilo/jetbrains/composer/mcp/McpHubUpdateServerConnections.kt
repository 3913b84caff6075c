/*
 * Reconciles connections in parallel: it deletes each current name missing from the new set and
 * reconnects every configured server, and coroutineScope returns only after all these jobs finish.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonObject
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun McpHub.updateServerConnections(currentNames: MutableSet<String>, newNames: MutableSet<String>, serverConfigs: Map<String, JsonObject>) {
    coroutineScope {
        val jobs = mutableListOf<Deferred<Unit>>()
        for (name in currentNames) {
            if (!newNames.contains(name)) jobs += async { deleteServerConnection(name) }
        }
        for ((name, config) in serverConfigs) {
            jobs += async { reconnectServerConnection(name, config) }
        }
    }
}
