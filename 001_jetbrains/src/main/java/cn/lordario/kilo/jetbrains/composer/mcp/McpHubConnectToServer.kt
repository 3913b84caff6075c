/*
 * Opens or reopens the hub's connection to one named MCP server described by a JSON config. It
 * first stores a "connecting" placeholder in connections and tells the webview, then builds a
 * client and picks a transport (stdio, sse or streamableHttp) from explicit type fields or from
 * the url and command keys. For stdio it starts the server process through a shell. The finished
 * connection replaces the placeholder, and transport callbacks keep its status current. After
 * connecting, the tool, resource and template lists are fetched; failures leave the entry
 * disconnected with an error, and the finally block notifies the webview again.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import com.google.gson.JsonObject
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.extensions.PluginId
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.sse.SSE
import io.modelcontextprotocol.kotlin.sdk.ClientCapabilities
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.ClientOptions
import io.modelcontextprotocol.kotlin.sdk.client.SseClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.StdioClientTransport
import io.modelcontextprotocol.kotlin.sdk.client.StreamableHttpClientTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

internal suspend fun McpHub.connectToServerBody(name: String, config: JsonObject, disabled: Boolean?) {
    coroutineScope {
        // Any earlier transport under this name is closed first, so a reconnect never leaves two
        // live transports for one server.
        connections[name]?.transport?.close() // 关闭可能存在的连接
        // The placeholder has no client or transport and is created only when no entry exists yet,
        // so the webview can show the server as connecting before any launch or network work
        // begins.
        if (connections[name] == null) {
            connections[name] = McpConnection(
                server = McpServer(
                    name = name, config = config.toString(), status = "connecting",
                    disabled = disabled ?: true,
                    source = McpScope.valueOf(config.get("scope")?.asString ?: "global"),
                    url = config.get("url")?.asString,
                ), client = null, transport = null
            )
        }
        notifyWebviewOfServerChanges()
        try {
            try {
                // The client version comes from the plugin descriptor and falls back to "1.0.0"
                // when the plugin cannot be found.
                val plugin = PluginManagerCore.getPlugin(PluginId.getId("com.gitlab.coderider"))
                val version = plugin?.version ?: "1.0.0"
                val client = Client(
                    clientInfo = Implementation(name = "CodeRider-Kilo", version = version),
                    options = ClientOptions(
                        capabilities = ClientCapabilities()
                    )
                )
                // Gson's asString throws on non-primitive values, so a type field holding an
                // object or array yields null here and falls through to inference.
                val transportType = runCatching {
                    config.get("transportType")?.asString ?: config.get("type")?.asString
                }.getOrNull()
                // With no explicit type, a url containing "/sse" or "/events" selects sse and any
                // other url selects streamableHttp. A command with no url selects stdio, and a
                // config with neither defaults to streamableHttp.
                val resolvedType = if (transportType.isNullOrBlank()) {
                    when {
                        config.has("url") -> {
                            val url = config.get("url").asString
                            if (url.contains("/sse") || url.contains("/events")) "sse" else "streamableHttp"
                        }

                        config.has("command") -> "stdio"
                        else -> "streamableHttp"
                    }
                } else transportType

                // Set only by the HTTP branches, so it stays null for stdio; onClose and the
                // failure path close it through this variable.
                var httpClient: HttpClient? = null
                val mcpTransport: Transport = when (resolvedType) {
                    "stdio" -> {
                        try {
                            val command = config["command"].asString
                            val args = config.get("args")?.asJsonArray?.map { it.asString } ?: emptyList()
                            // Any OS name that contains neither "win" nor "mac" is treated as
                            // Linux.
                            val osName = System.getProperty("os.name").lowercase()
                            val isWindows = osName.contains("win")
                            val isMac = osName.contains("mac")
                            val isLinux = !isMac && !isWindows
                            // Each branch yields the executable, its fixed switches and one
                            // command string passed as the last argument; that string is also
                            // logged.
                            val (cmd, fullArgs, copyableCommand) = if (isWindows) {
                                if (command.equals("npx", ignoreCase = true)) {
                                    // On Windows, npx is run through cmd.exe /d /s /c using the
                                    // plain joined string, for example "npx -y pkg". The args are
                                    // not quoted here.
                                    val cmdExe = System.getenv("COMSPEC") ?: "cmd.exe"
                                    val parts = mutableListOf("npx").apply { addAll(args) }
                                    Triple(cmdExe, listOf("/d", "/s", "/c"), parts.joinToString(" "))
                                } else {
                                    // Other Windows commands go through PowerShell's & call
                                    // operator with each part quoted by psQuote. -NoProfile skips
                                    // user profile scripts.
                                    val ps = "powershell.exe"
                                    val escapedCommand = buildString {
                                        append("& ")
                                        append(psQuote(command))
                                        if (args.isNotEmpty()) {
                                            append(" ")
                                            append(args.joinToString(" ") { psQuote(it) })
                                        }
                                    }
                                    // Sets the console and pipeline output encodings to UTF-8
                                    // before the command runs, so the server's output reaches the
                                    // stdio transport as UTF-8.
                                    val utf8WrappedCommand =
                                        "[Console]::OutputEncoding=[System.Text.Encoding]::UTF8; \$OutputEncoding=[System.Text.Encoding]::UTF8; " + escapedCommand
                                    Triple(
                                        ps,
                                        listOf("-NoLogo", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command"),
                                        utf8WrappedCommand
                                    )
                                }
                            } else {
                                // The -l flag makes zsh or bash a login shell, so it reads login
                                // startup files before -c runs the quoted command. For example, a
                                // command of npx with arg "a b" becomes 'npx' 'a b'.
                                val shell = if (isMac) "/bin/zsh" else "/bin/bash"
                                val escapedCommand = buildString {
                                    append(posixQuote(command))
                                    if (args.isNotEmpty()) {
                                        append(" ")
                                        append(args.joinToString(" ") { posixQuote(it) })
                                    }
                                }
                                Triple(shell, listOf("-l", "-c"), escapedCommand)
                            }

                            val commandLineForLog = buildList {
                                add(cmd)
                                addAll(fullArgs)
                                add(copyableCommand)
                            }.joinToString(" ")
                            logger.info("MCP stdio launch: $commandLineForLog")
                            // Launching runs on the IO dispatcher because process startup blocks.
                            val process = withContext(Dispatchers.IO) {
                                ServerProcessLauncher(cmd, fullArgs, copyableCommand, isWindows, config, isMac, isLinux, name).launch()
                            }
                            // Stderr is read in a separate background coroutine that is not tied
                            // to this scope, so it keeps running after this function returns.
                            GlobalScope.launch(Dispatchers.IO) { ServerStderrReader(process, this@connectToServerBody, name).run() }
                            val input = process.inputStream.asSource().buffered()
                            val output = process.outputStream.asSink().buffered()
                            // The process's stdout becomes the transport input and its stdin
                            // becomes the output.
                            StdioClientTransport(input = input, output = output)
                        } catch (e: Throwable) {
                            // Any launch failure is rethrown with the command, PATH and working
                            // directory appended. The outer catch then records that text on the
                            // placeholder entry.
                            throw CustomException(
                                (e.message ?: "") + " (command: ${config["command"]?.asString},\n" +
                                        "Path: " + "${System.getenv("PATH")})\n" +
                                        "Working directory: " + System.getProperty("user.dir")
                            )
                        }
                    }

                    "sse" -> {
                        val url = config["url"]?.asString ?: error("StreamableHttp transport requires a baseUrl")
                        // The Ktor client has the SSE plugin installed and is kept in httpClient
                        // so it can be closed with the transport.
                        val ktorClient = HttpClient(CIO) { install(SSE) }.also { httpClient = it }
                        val end = config["timeout"]?.asInt?.toDuration(DurationUnit.MILLISECONDS)
                            ?: 60.toDuration(DurationUnit.MILLISECONDS)

                        // 仅向 GitLab / CodeRider 服务地址附加认证头
                        SseClientTransport(ktorClient, url, end) {
                            // Auth headers are added only when the url lies under the configured
                            // GitLab host or server host, as checked by isUnderBaseUrl. The bearer
                            // token is always added; a non-blank GitLab token is added as
                            // X-Access-Token for OAuth logins and as Private-Token otherwise.
                            if (isUnderBaseUrl(url, CockpitConfiguration.getInstance().state.gitlabHost) || isUnderBaseUrl(
                                    url, CockpitConfiguration.getInstance().state.coderiderServerHost
                                )
                            ) {
                                headers.append("Authorization", "Bearer ${CockpitConfiguration.getInstance().state.coderiderAuthToken}")
                                CockpitConfiguration.getInstance().gitlabToken?.takeIf { it.isNotBlank() }?.let { token ->
                                    headers.append(
                                        if (CockpitConfiguration.getInstance().isOAuthLogin) "X-Access-Token" else "Private-Token",
                                        token
                                    )
                                }
                            }
                        }
                    }

                    "streamableHttp" -> {
                        val url = config["url"]?.asString ?: error("StreamableHttp transport requires a baseUrl")
                        val ktorClient = HttpClient(CIO) { install(SSE) }.also { httpClient = it }
                        val end = config["timeout"]?.asInt?.toDuration(DurationUnit.MILLISECONDS)
                            ?: 60.toDuration(DurationUnit.MILLISECONDS)

                        // 仅向 GitLab / CodeRider 服务地址附加认证头
                        StreamableHttpClientTransport(ktorClient, url, end) {
                            // Uses the same host check and headers as the sse branch.
                            if (isUnderBaseUrl(url, CockpitConfiguration.getInstance().state.gitlabHost) || isUnderBaseUrl(
                                    url, CockpitConfiguration.getInstance().state.coderiderServerHost
                                )
                            ) {
                                headers.append("Authorization", "Bearer ${CockpitConfiguration.getInstance().state.coderiderAuthToken}")
                                CockpitConfiguration.getInstance().gitlabToken?.takeIf { it.isNotBlank() }?.let { token ->
                                    headers.append(
                                        if (CockpitConfiguration.getInstance().isOAuthLogin) "X-Access-Token" else "Private-Token",
                                        token
                                    )
                                }
                            }
                        }
                    }

                    else -> error("$resolvedType transport is not supported yet")
                }
                // A fresh entry that now carries the client and transport replaces the
                // placeholder; its status stays "connecting" until connect succeeds.
                val connection = McpConnection(
                    server = McpServer(
                        name = name, config = config.toString(), status = "connecting",
                        disabled = disabled ?: true,
                        source = McpScope.valueOf(config.get("scope")?.asString ?: "global"),
                        url = config.get("url")?.asString,
                    ), client = client, transport = mcpTransport
                )
                connections[name] = connection

                // Both callbacks look up connections[name] when they fire, so they act on
                // whichever entry is current at that time. runBlocking lets these plain callbacks
                // wait for the webview notification.
                mcpTransport.onError {
                    connections[name]?.let { conn ->
                        conn.server.status = "disconnected"
                        appendErrorMessage(conn, (it.message ?: it.toString()))
                    }
                    runBlocking { notifyWebviewOfServerChanges() }
                }
                mcpTransport.onClose {
                    // While isConnecting is set, a close leaves the status as it is.
                    if (!isConnecting) connections[name]?.server?.status = "disconnected"
                    httpClient?.close()
                    runBlocking { notifyWebviewOfServerChanges() }
                }
                try {
                    client.connect(mcpTransport)

                    // Status becomes "connected" and the error is cleared before the lists are
                    // fetched. If a fetch throws, the catch below marks the server disconnected
                    // again.
                    connection.server.apply {
                        status = "connected"
                        error = ""
                        tools = fetchToolsList(name)
                        resources = fetchResourcesList(name)
                        resourceTemplates = fetchResourceTemplatesList(name)
                    }
                    logger.info("Connected to MCP server: $name")
                } catch (e: Throwable) {
                    // On failure the error is recorded, the HTTP client and transport are closed,
                    // and the exception is rethrown to the outer catch.
                    connection.server.status = "disconnected"
                    appendErrorMessage(connection, (e.message ?: e.toString()))
                    httpClient?.close()
                    mcpTransport.close() // 避免悬挂资源
                    throw e
                }
            } catch (e: Throwable) {
                // Also covers failures before the connection entry existed, such as a stdio launch
                // error, in which case the placeholder is marked disconnected. The exception is
                // not rethrown.
                connections[name]?.let { conn ->
                    conn.server.status = "disconnected"
                    e.message?.let { appendErrorMessage(conn, it) }
                }
            }
        } finally {
            notifyWebviewOfServerChanges()
        }
    }
}

/**
 * True when url equals base or continues it at a boundary. For base "B": "B/api" and "B?q" match,
 * "Bx" does not, and an empty base matches nothing. A base ending in "/" matches any url that
 * starts with it.
 */
private fun isUnderBaseUrl(url: String, base: String): Boolean {
    if (base.isEmpty() || !url.startsWith(base)) return false
    if (url.length == base.length || base.endsWith("/")) return true
    return url[base.length] in "/?#"
}

/**
 * Wraps the value in single quotes and rewrites each inner ' as '"'"', so it's becomes 'it'"'"'s'
 * and the shell reads it as one literal word.
 */
private fun posixQuote(s: String): String = "'" + s.replace("'", "'\"'\"'") + "'"

/**
 * PowerShell single-quoted strings escape ' by doubling it, so it's becomes 'it''s'.
 */
private fun psQuote(s: String): String = "'" + s.replace("'", "''") + "'"
