package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.StandInFixture
import java.io.File
import kotlin.test.Test
import kotlin.test.assertTrue

/**
 * The models export and the other messages of the hosted page the plug-in's proxy handles.
 */
class HostedPageMessagesTest {
    @Test
    fun `models export from the hosted page, routed status, messages left to the host`() = StandInFixture().use { f ->
        f.run("answer yes", """agent-page {"command":"exportModelList","models":[{"key":"server/standin-chat"}]}""")
        val saved = f.await("Saved to ").substringAfter("Saved to ").trim()
        assertTrue(Regex("""coderider_model_\d{14}\.json""").containsMatchIn(saved), saved)
        assertTrue(File(saved).readText().contains("\"key\": \"server/standin-chat\""))

        f.run("""agent-page {"command":"routed","page":"/chat"}""")
        f.await("""[agent-page] {"global":{"os":""")

        // Without models, and for commands the proxy does not know, the hosted plug-in keeps the message.
        val from = f.lines.size
        f.run("""agent-page {"command":"exportModelList"}""", """agent-page {"command":"newTask"}""")
        f.await("no hosted page proxy took the message", from)
        assertTrue(f.lines.drop(from).count { "no hosted page proxy took the message" in it } == 2)
    }
}
