package cn.lordario.kilo.jetbrains.composer.tools

import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.composer.AgentPage
import cn.lordario.kilo.jetbrains.composer.dto.ClineAsk
import cn.lordario.kilo.jetbrains.composer.dto.ClineMessage
import com.google.gson.Gson
import kotlin.test.assertTrue

/**
 * Runs a task whose first model answer is [reply] (a tool call), answers the agent's next asks
 * with [answers] ("yes", "no" or a message), waits for the model to attempt completion and returns
 * the last message the model was sent, which holds the tool's result. [asked] gets each ask.
 */
fun AgentPage.tool(reply: String, vararg answers: String, asked: (ClineMessage) -> Unit = {}): String {
    task(Gson().toJson("REPLY:$reply").removeSurrounding("\""))
    var answered = -1L
    for (answer in answers) {
        var ask: ClineMessage? = null
        eventually("an ask to answer with $answer") {
            val last = messages.lastOrNull()
            if (last?.ask == ClineAsk.completion_result && !last.partial) throw AssertionError("completed without asking:\n" + lastSent())
            ask = last?.takeIf { it.type == "ask" && !it.partial && it.ts != answered }
            ask != null
        }
        asked(ask!!)
        answered = ask!!.ts
        Thread.sleep(50) // the ask shows before the agent starts waiting for its answer
        when (answer) {
            "yes" -> answer("yesButtonClicked")
            "no" -> answer("noButtonClicked")
            else -> answer("messageResponse", answer)
        }
    }
    asked("completion_result")
    return lastSent()
}

private fun AgentPage.lastSent() = provider.composer.getSavedApiConversationHistory().orEmpty().last { it.role == Role.user }.content

/** Like assertContains, but shows the text that lacks [part]. */
fun assertHas(text: String, part: String) = assertTrue(part in text, "expected <$part> in:\n$text")
