package cn.lordario.kilo.jetbrains

import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import standin.launcher.StandInIde
import standin.servers.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the stand-in servers and, as the launcher does, the stand-in IDE with the plug-in on a
 * temporary project; records every line printed. Each test class runs in a JVM of its own.
 */
class StandInFixture(loggedIn: Boolean = true, prepare: (File) -> Unit = {}) : AutoCloseable {
    val server = StandInServer().also { it.start(0) }
    val projectDir: File = Files.createTempDirectory("kilo-project").toFile().also(prepare)
    val lines = CopyOnWriteArrayList<String>()
    private val realOut = System.out
    val ide: StandInIde

    init {
        System.setProperty("idea.config.path", Files.createTempDirectory("kilo-config").toString())
        System.setOut(PrintStream(object : ByteArrayOutputStream() {
            override fun flush() = synchronized(this) {
                toString(Charsets.UTF_8).split('\n').dropLast(1).forEach { lines.add(it); realOut.println(it) }
                val rest = toString(Charsets.UTF_8).substringAfterLast('\n')
                reset()
                write(rest.toByteArray())
            }
        }, true))
        if (loggedIn) CockpitConfiguration.getInstance().state.apply {
            coderiderServerHost = server.baseUrl()
            gitlabHost = server.baseUrl()
            gitlabPAT = StandInServer.DEFAULT_PAT
            userId = StandInServer.USER_ID.toString()
            userName = StandInServer.USER_NAME
        }
        ide = StandInIde { System.out.println(it) }
        ide.start(projectDir)
    }

    /** Runs launcher commands, one a line. */
    fun run(vararg commands: String) = commands.forEach { ide.command(it) }

    /** The first printed line (from [from] on) that contains [text], waiting up to [timeoutMs]. */
    fun await(text: String, from: Int = 0, timeoutMs: Long = 15000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            lines.drop(from).firstOrNull { text in it }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no line with '$text' in:\n" + lines.drop(from).joinToString("\n"))
    }

    override fun close() {
        ide.stop()
        server.stop()
        System.setOut(realOut)
    }
}
