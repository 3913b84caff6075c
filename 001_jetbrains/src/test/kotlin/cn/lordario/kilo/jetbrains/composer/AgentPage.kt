package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.StandInFixture
import com.intellij.openapi.components.service

/** The agent page as the tests play it: `page chat` messages with a "type", and waits. */
class AgentPage(val f: StandInFixture) {
    val provider get() = f.ide.project.service<ComposerProvider>()
    val messages get() = provider.composer.composerMessages.toList()

    fun send(json: String) = f.run("page chat $json")

    /** Clears the current task, then starts one; handlers run concurrently, so the clear is awaited. */
    fun task(text: String): Int = f.lines.size.also {
        send("""{"type":"clearTask"}""")
        f.await(""""clineMessages":[]""", it)
        send("""{"type":"newTask","text":"$text"}""")
    }

    /** Sends [json] and returns the first line printed after it that contains [text]. */
    fun reply(json: String, text: String): String = f.lines.size.let { from ->
        send(json)
        f.await(text, from)
    }

    fun answer(response: String, text: String = "") =
        send("""{"type":"askResponse","askResponse":"$response","text":"$text"}""")

    /** Waits until the current task's last message is a complete ask of [type]. */
    fun asked(type: String) {
        eventually("a $type ask") { messages.lastOrNull().let { it?.ask?.name == type && !it.partial } }
        Thread.sleep(50)
    }

    fun eventually(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("never: $what; last ${messages.lastOrNull()}")
            Thread.sleep(20)
        }
    }
}
