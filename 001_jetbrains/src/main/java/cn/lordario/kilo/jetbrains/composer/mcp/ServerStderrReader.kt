/*
 * Reads a server's stderr line by line until the stream closes, blocking the caller. INFO lines
 * are only logged. Any other line is logged and also appended as an error to the hub connection
 * for key, if that connection exists.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlin.text.Charsets
import kotlin.text.Regex

internal class ServerStderrReader(
    private val transport: Process,
    private val hub: McpHub,
    private val key: String,
) {
    fun run() {
        val reader = BufferedReader(
            InputStreamReader(transport.errorStream, Charsets.UTF_8)
        )
        reader.forEachLine { line ->
            // 以 INFO 开头的 stderr 行只记日志，其余行同时记入连接的错误信息
            val isInfo = Regex("^\\s*INFO\\b").containsMatchIn(line)

            if (isInfo) {
                hub.logger.info("Server \"$key\" info: $line")
            } else {
                hub.logger.info("Server \"$key\" stderr: $line")
                hub.connections[key]?.let { connection ->
                    hub.appendErrorMessage(connection, line)
                }
            }
        }
    }
}
