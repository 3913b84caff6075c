/*
 * Applies a possibly changed config to a named server. An unknown name gets a new connection,
 * using the config's own "disabled" flag. A known name is deleted and reconnected only when its
 * serialized config differs, and it keeps its current disabled state. Failures become
 * notifications and are not thrown.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonObject

internal suspend fun McpHub.reconnectServerConnection(name: String, config: JsonObject) {
    val currentConnection = connections[name]
    // A config without "disabled" is treated as enabled.
    val disabledFromConfig = config["disabled"]?.asBoolean ?: false
    if (currentConnection == null) {
        try {
            connectToServer(name, config, disabledFromConfig)
        } catch (e: Throwable) {
            notify("Failed to connect to server: $name,error:${e.message}")
        }
        return
    }
    val oldConfigJson = currentConnection.server.config
    val newConfigJson = gson.toJson(config)
    // Equal serialized text counts as no change, so the live connection is left alone.
    if (oldConfigJson == newConfigJson) return
    // Reconnect with the connection's current disabled state
    val keepDisabled = currentConnection.server.disabled
    try {
        deleteConnection(name)
        connectToServer(name, config, keepDisabled)
        logger.info("Reconnected MCP server with updated config: $name")
    } catch (e: Throwable) {
        notify("Failed to reconnect server: $name,error:${e.message}")
    }
}
