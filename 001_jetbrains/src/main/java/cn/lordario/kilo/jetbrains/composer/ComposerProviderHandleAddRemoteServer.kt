/*
 * Handles a webview request to register a remote server by reading serverName and serverUrl from
 * the message and passing them to mcpHub.addRemoteServer. Each path, including failure, replies
 * with an addRemoteServerResult message whose success flag reports the outcome.
 */
package cn.lordario.kilo.jetbrains.composer

import com.google.gson.JsonObject

suspend fun ComposerProvider.handleAddRemoteServer(msgJsonObject: JsonObject) {
    try {
        val serverName = msgJsonObject.get("serverName")?.asString
        val serverUrl = msgJsonObject.get("serverUrl")?.asString
        
        // A missing key gives null through the safe calls, so the reply reports failure and uses
        // an empty name when serverName is the absent one.
        if (serverName == null || serverUrl == null) {
            postMessageToWebview(mapOf(
                "type" to "addRemoteServerResult",
                "addRemoteServerResult" to mapOf(
                    "success" to false,
                    "serverName" to (serverName ?: ""),
                    "error" to "Server name or URL is missing"
                )
            ))
            return
        }
        
        mcpHub.addRemoteServer(serverName, serverUrl)
        
        postMessageToWebview(mapOf(
            "type" to "addRemoteServerResult",
            "addRemoteServerResult" to mapOf(
                "success" to true,
                "serverName" to serverName
            )
        ))
    } catch (e: Exception) {
        logger.error("Failed to add remote server", e)
        
        // The name is read again from the message because serverName is scoped inside the try, and
        // the error text is the exception message, which may be null.
        postMessageToWebview(mapOf(
            "type" to "addRemoteServerResult",
            "addRemoteServerResult" to mapOf(
                "success" to false,
                "serverName" to (msgJsonObject.get("serverName")?.asString ?: ""),
                "error" to e.message
            )
        ))
    }
}
