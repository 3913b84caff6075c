/*
 * Starts a server process and fails fast if it is already dead. launch builds the command from the
 * launcher, then the interpreter arguments, then the whole commandLine as one final argument. It
 * then puts platform tool directories ahead of the child's PATH, overlays config.env, starts the
 * process and checks it once. stdout and stderr stay separate streams, so the caller must drain
 * both.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonObject

import java.io.InputStreamReader

import kotlin.text.Charsets

/**
 * 把 stdio 服务器进程拉起来并校验其未在启动时退出。
 */
internal class ServerProcessLauncher(
    private val launcher: String,
    private val interpreterArgs: List<String>,
    private val commandLine: String,
    private val isWindows: Boolean,
    private val config: JsonObject,
    private val isMac: Boolean,
    private val isLinux: Boolean,
    private val key: String,
) {
    suspend fun launch(): Process {
        val builder = ProcessBuilder(buildList {
            add(launcher)
            addAll(interpreterArgs)
            add(commandLine)
        })
            .redirectErrorStream(false)
        val env = builder.environment()

        if (isWindows) {
            val pathVar = env["Path"] ?: env["PATH"]
            val programFiles = System.getenv("ProgramFiles")
            val programFilesX86 = System.getenv("ProgramFiles(x86)")
            val nvmHome = System.getenv("NVM_HOME")
            val nvmSymlink = System.getenv("NVM_SYMLINK")

            // The list order sets lookup priority: NVM first, then node directories, then the
            // inherited path last. Unset variables are dropped and duplicates are kept.
            val candidatePaths = listOfNotNull(
                nvmSymlink,
                nvmHome,
                programFiles?.let { "$it\\nodejs" },
                programFilesX86?.let { "$it\\nodejs" },
                "C:\\Program Files\\nodejs",
                "C:\\Program Files (x86)\\nodejs",
                pathVar,
            )

            env["Path"] = candidatePaths.joinToString(";")
        } else {
            val pathVar = env["PATH"]
            val paths = mutableListOf<String>()
            // On macOS with PATH=/usr/bin:/bin this gives
            // /opt/homebrew/bin:/usr/local/bin:/usr/bin:/bin. Other systems keep only PATH, or an
            // empty string if it was unset.
            if (isMac) {
                paths.add("/opt/homebrew/bin")
                paths.add("/usr/local/bin")
            } else if (isLinux) {
                paths.add("/usr/local/bin")
                paths.add("/usr/bin")
            }
            pathVar?.let { paths.add(it) }
            env["PATH"] = paths.joinToString(":")
        }

        // 把 config.env 中的变量写入进程环境
        val envVars = config.get("env")?.asJsonObject
        if (envVars != null) {
            // These entries are applied after the path rewrite, so an entry with the same key
            // overrides the computed path.
            for ((envKey, envValue) in envVars.entrySet()) {
                env[envKey] = envValue.asString
            }
        }

        val proc = builder.start()

        // 瞬时探活：拉起后立刻确认进程没秒退（命令不存在、解释器缺失等都会当场出局）。
        if (!proc.isAlive) {
            val stdout = runCatching {
                InputStreamReader(proc.inputStream, Charsets.UTF_8).readText()
            }.getOrDefault("")
            val stderr = runCatching {
                InputStreamReader(proc.errorStream, Charsets.UTF_8).readText()
            }.getOrDefault("")

            val details = (stdout + '\n' + stderr).trim().ifBlank { "process exited immediately" }
            throw IllegalStateException("Process for server $key died on start-up:\n$details")
        }

        return proc
    }
}
