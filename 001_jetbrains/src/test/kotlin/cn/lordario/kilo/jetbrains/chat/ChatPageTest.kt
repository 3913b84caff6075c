/*
 * Exercises the chat page end to end: each test sends JSON page messages through the launcher,
 * then polls printed lines, configuration, documents or files until the expected effect shows or
 * 15 seconds pass. Printed lines are narrowed step by step: to JSON messages posted to the chat
 * page, to the chat messages inside updateMessages payloads, to the latest state per msgId, and
 * finally to an assistant answer that streamed and reached a status. The tests share one fixture,
 * project and chat state and have no fixed order. Tests that switch the chat model restore
 * server/standin-chat in a finally block, and several start a new conversation so that older
 * messages do not interfere.
 */
package cn.lordario.kilo.jetbrains.chat

import cn.lordario.kilo.jetbrains.StandInFixture
import cn.lordario.kilo.jetbrains.client.CoderiderClient
import cn.lordario.kilo.jetbrains.client.PostIdeCommandCreateRequest
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.editor.settings.SettingsVirtualFile
import cn.lordario.kilo.jetbrains.llmClient.FakeLlm
import cn.lordario.kilo.jetbrains.services.ConversationService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The chat page's jobs through `page chat`, logged in against the stand-in servers,
 * whose model answers "Echo: " and the first line of the question.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ChatPageTest {
    /**
     * prepare fills the project folder before the IDE opens it: Main.kt has three lines for the
     * editing and skip tests. The rule files mix manual and non-manual names, with a numbered pair
     * b2 and b10 and a nested folder, for the natural-order test.
     */
    private val f = StandInFixture {
        File(it, "Main.kt").writeText("fun main() {\n    println(1)\n}\n")
        File(it, ".coderider/rules/sub").mkdirs()
        listOf("b10_manual.md", "b2_manual.md", "sub/a_manual.md", "x_chat.md").forEach { n -> File(it, ".coderider/rules/$n").writeText(n) }
    }
    private val project = f.ide.project

    init {
        // The page's first message; its route names the page "chat".
        f.run("""page chat {"command":"mounted"}""")
        f.await("""[page chat] {"type":"route","page":"/chat"}""")
    }

    @AfterAll
    fun close() = f.close()

    /**
     * Returns the line count from before the send, so later lookups skip replies to earlier
     * messages.
     */
    private fun page(json: String) = f.lines.size.also { f.run("page chat $json") }

    /** The messages posted to the chat page from line [from] on. */
    private fun posted(from: Int) = f.lines.drop(from).filter { it.startsWith("[page chat] {") }
        .map { JsonParser.parseString(it.removePrefix("[page chat] ")).asJsonObject }

    /**
     * Unlike f.await, this waits on any state, not only printed lines, polling every 20 ms; the
     * first non-null result is returned, so callers need no null checks.
     */
    private fun <T : Any> eventually(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            get()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("never: $what")
            Thread.sleep(20)
        }
    }

    /** The chat messages posted from line [from] on, each time one changed. */
    private fun updates(from: Int) = posted(from).filter { it["type"]?.asString == "updateMessages" }
        .flatMap { it["payload"].asJsonArray.map { m -> m.asJsonObject } }

    /** The latest state of each chat message posted from [from] on, by id. */
    private fun chatMessages(from: Int) = updates(from).associateBy { it["msgId"].asString }

    /** The answer begun (streaming) from [from] on, once it has [status]. */
    private fun answerOf(from: Int, status: String = "finished") = eventually("an answer $status") {
        val all = updates(from)
        // Only ids seen streaming after from count as answers, so an older answer that reaches the
        // same status is never picked; the last update of such an id with the wanted status is
        // returned.
        val begun = all.filter { it["speaker"].asString == "assistant" && it["status"].asString == "streaming" }.map { it["msgId"] }.toSet()
        all.lastOrNull { it["msgId"] in begun && it["status"].asString == status }
    }

    /** Asks [text] (JSON-escaped) and returns the finished answer. */
    private fun ask(text: String, extra: String = ""): JsonObject =
        answerOf(page("""{"command":"chatSubmit","payload":{"text":"$text"$extra}}"""))

    /**
     * Waits for the first posted message of the given type after this send, whatever its
     * requestId.
     */
    private fun response(json: String, type: String): JsonObject {
        val from = page(json)
        return eventually(type) { posted(from).firstOrNull { it["type"]?.asString == type } }
    }

    @Test
    fun `page init - mounted, routed chat with the synced models, rag options, rag status, error echo`() {
        // mounted was sent first, at the start of the page.
        f.await("""{"payload":{"os":""")
        // Each await scans from the same from, so the model list, login status and modelConfig may
        // arrive in any order.
        val from = page("""{"command":"routed","page":"/chat"}""")
        f.await(""""availableModels":[{"key":"server/standin-chat"""", from)
        f.await(""""authStatus":{"isLogin":true""", from)
        f.await(""""type":"modelConfig"""", from)
        assertTrue(response("""{"command":"updateChatViewRagOptions"}""", "chatConfig").has("payload"))
        // The project folder has no git remote, and the reply payload is an empty JSON object.
        assertEquals(JsonObject(), response("""{"command":"getWorkSpaceRagStatus","requestId":"s1"}""", "getWorkSpaceRagStatusResponse")["payload"])
        // postErrorMessage comes back as postErrorMessageError, carrying the sent text as its
        // message.
        assertEquals("oops", response("""{"command":"postErrorMessage","requestId":"e1","payload":"oops"}""", "postErrorMessageError")["message"].asString)
    }

    @Test
    fun `an answer streams into the page and is stored in the history, with knowledge-base references when asked`() {
        ChatHandler.newConversation(project)
        val from = f.lines.size
        val answer = ask("hello there")
        assertEquals("Echo: hello there", answer["text"].asString)
        // A partial text such as Echo: he shows that the answer reached the page in pieces before
        // it finished.
        assertTrue(posted(from).any { "\"status\":\"streaming\",\"text\":\"Echo: he\"" in it.toString() })
        val conversationId = ChatHandler.getConversation(project).conversationId
        // Storing may finish after the answer does, so the history is polled; the stored title is
        // the question text.
        val stored = eventually("stored") { ConversationService.getConversationListPayload().conversations?.firstOrNull { it.conversationId == conversationId } }
        assertEquals("hello there", stored.title)

        // With kbProjectId the matched passage is what reaches the model, so the echo starts with
        // its heading, and the passage's link shows in displayText.
        val rag = ask("How is the release process run?", ""","kbProjectId":["kb-1"]""")
        assertEquals("Echo: ## Release process", rag["text"].asString)
        assertTrue("http://standin.invalid/handbook/release-process" in rag["displayText"].asString, rag.toString())
        // Without a match the question is still wrapped as Question: ..., but displayText gets no
        // details block of references.
        val none = ask("zzzz qqqq", ""","kbProjectId":["kb-1"]""")
        assertEquals("Echo: Question: zzzz qqqq", none["text"].asString)
        assertTrue("<details" !in none["displayText"].asString, none.toString())
    }

    @Test
    fun `regenerate as a new sibling or in place, then clear the pair from the context`() {
        ChatHandler.newConversation(project)
        val first = ask("regenerate me")
        // inPlace false adds the new answer beside the first under the same question, so that
        // question's children count becomes 2.
        var from = page("""{"command":"chatRegenerate","msgId":"${first["msgId"].asString}","inPlace":false}""")
        val sibling = answerOf(from)
        assertEquals(first["parentId"], sibling["parentId"])
        assertEquals(2, chatMessages(from).getValue(first["parentId"].asString)["children"].asJsonArray.size())
        // inPlace true still gives a new msgId, and the text is unchanged because the echo depends
        // only on the question.
        from = page("""{"command":"chatRegenerate","msgId":"${sibling["msgId"].asString}","inPlace":true}""")
        val inPlace = answerOf(from)
        assertEquals("Echo: regenerate me", inPlace["text"].asString)
        assertNotEquals(sibling["msgId"], inPlace["msgId"])

        // Clearing the context at an answer drops it and its question from the returned messages,
        // while currentNode still names a kept message.
        val cleared = response("""{"command":"chatClearContext","msgId":"${inPlace["msgId"].asString}"}""", "conversation")["payload"].asJsonObject
        val ids = cleared["messages"].asJsonObject.keySet()
        assertTrue(inPlace["msgId"].asString !in ids && first["parentId"].asString !in ids, ids.toString())
        assertTrue(cleared["currentNode"].asString in ids)
    }

    @Test
    fun `stop ends a streaming answer as aborted`() {
        // Slower chunks leave time to abort mid-answer; the delay is set back in finally because
        // the server is shared.
        f.server.setLlmChunkDelayMs(100)
        try {
            // The question is over 300 characters long, so an echoed answer shorter than 200
            // characters proves that it was cut off.
            val from = page("""{"command":"chatSubmit","payload":{"text":"REPLY: ${"word ".repeat(60)}"}}""")
            eventually("a streaming text") { chatMessages(from).values.lastOrNull { it["status"].asString == "streaming" && it["text"].asString.isNotEmpty() } }
            page("""{"command":"chatAbort"}""")
            val aborted = answerOf(from, "aborted")
            // Gives late chunks time to arrive; the last state of the message must still be
            // aborted and short.
            Thread.sleep(300)
            val last = chatMessages(from).getValue(aborted["msgId"].asString)
            assertEquals("aborted", last["status"].asString)
            assertTrue(last["text"].asString.length < 200, last.toString())
        } finally {
            f.server.setLlmChunkDelayMs(5)
        }
    }

    @Test
    fun `an answer that fails shows the error on the page and ends aborted`() {
        // A custom model whose baseUrl is not a URL makes the request fail.
        ModelsConfiguration.getInstance().state.apply {
            customModelAvailable = true
            models = models + ModelsConfiguration.ModelConfig("lmstudio/broken", "broken", baseUrl = "not a url")
        }
        page("""{"command":"chatChangeModel","key":"lmstudio/broken"}""")
        eventually("the model chosen") { ModelsConfiguration.getInstance().currentChatModel.key.takeIf { it == "lmstudio/broken" } }
        try {
            val from = page("""{"command":"chatSubmit","payload":{"text":"anything"}}""")
            answerOf(from, "aborted")
            eventually("an error tip") { posted(from).firstOrNull { it["level"]?.asString == "error" } }
        } finally {
            // Switches back even when a check fails, so later tests keep the default model.
            page("""{"command":"chatChangeModel","key":"server/standin-chat"}""")
            eventually("the default model") { ModelsConfiguration.getInstance().currentChatModel.key.takeIf { it == "server/standin-chat" } }
        }
    }

    @Test
    fun `the chosen model stays for the next questions, an unknown one gives the default`() {
        response("""{"command":"routed","page":"/chat"}""", "modelConfig")
        // Page messages are handled concurrently, so the choice shows in a later chat config.
        val model = { response("""{"command":"updateChatViewRagOptions"}""", "chatConfig")["payload"].asJsonObject["model"].asString }
        page("""{"command":"chatChangeModel","key":"ollama/standin-local"}""")
        eventually("ollama chosen") { model().takeIf { it == "ollama/standin-local" } }
        assertEquals("Echo: via ollama", ask("via ollama")["text"].asString)
        // An unknown key falls back to server/standin-chat rather than keeping the previous
        // choice.
        page("""{"command":"chatChangeModel","key":"nope/none"}""")
        eventually("the default model") { model().takeIf { it == "server/standin-chat" } }
    }

    @Test
    fun `a code block replaces the selection, is appended, copied and diffed`() {
        val msgId = ask("code please")["msgId"].asString
        f.run("select Main.kt 2 2")
        page("""{"command":"insertToCursor","text":"    println(2)","msgId":"$msgId"}""")
        val doc = FileDocumentManager.getInstance().getDocument(FileEditorManager.getInstance(project).selectedFiles.single())!!
        eventually("inserted") { doc.text.takeIf { "println(2)" in it } }
        page("""{"command":"appendToFile","text":"// end","msgId":"$msgId"}""")
        // Main.kt already ends with a newline, so handleAppendToFile adds no separator before //
        // end.
        eventually("appended") { doc.text.takeIf { it.endsWith("}\n// end") } }
        assertEquals("fun main() {\n    println(2)\n}\n// end", doc.text)
        var from = page("""{"command":"copy","text":"abc","type":"codeBlock","msgId":"$msgId"}""")
        // The launcher prints clipboard text and opened diff windows as marked lines, which is how
        // copy and diff are checked.
        f.await("[clipboard] abc", from)
        from = page("""{"command":"diff","text":"x","msgId":"$msgId"}""")
        f.await("[diff] Diff", from)
    }

    @Test
    fun `editor context - active file, selection, recent files, skip to a line`() {
        // Other.kt is opened last, so it is the active file and the last of the recent files.
        File(f.projectDir, "Other.kt").writeText("val a = 1\nval b = 2\nval c = 3\n")
        f.run("open Main.kt", "open Other.kt")
        val active = response("""{"command":"getActiveFile","requestId":"a1"}""", "getActiveFileResponse")["payload"].asJsonObject["fileContent"].asJsonObject
        assertEquals("Other.kt", active["relativePath"].asString)
        assertEquals(0, response("""{"command":"getActiveFileSelection","requestId":"a2"}""", "getActiveFileSelectionResponse")["payload"].asJsonObject["startLine"].asInt)
        val recent = response("""{"command":"getLastActiveFileList","requestId":"a3"}""", "getLastActiveFileListResponse")["payload"].asJsonObject["filePathList"].asJsonArray
        assertEquals(listOf("Main.kt", "Other.kt"), recent.map { File(it.asJsonObject["path"].asString).name }.takeLast(2))
        assertEquals("Kotlin", recent.last().asJsonObject["language"].asString)

        page("""{"command":"skipToFile","path":"${File(f.projectDir, "Main.kt").path}","rangeStart":3}""")
        val editor = eventually("skipped") { FileEditorManager.getInstance(project).selectedTextEditor?.takeIf { it.virtualFile.name == "Main.kt" && it.caretModel.offset > 0 } }
        assertEquals(2, editor.document.getLineNumber(editor.caretModel.offset))
    }

    @Test
    fun `history - a new conversation, rename and delete of a stored one`() {
        ask("keep me")
        val old = ChatHandler.getConversation(project).conversationId
        eventually("stored") { ConversationService.getConversation(old) }
        val from = f.lines.size
        // Runs the new-conversation action as a user would; the page is then sent the new
        // conversation and told to show the chat view.
        f.run("action coderider-kilo.NewConversationAction")
        val fresh = eventually("new conversation") { posted(from).firstOrNull { it["type"]?.asString == "conversation" } }
        assertNotEquals(old, fresh["payload"].asJsonObject["conversationId"].asString)
        f.await(""""type":"redirectToChatView"""", from)
        // Renaming and deleting go through ConversationService directly, not through the page.
        ConversationService.updateConversationTitle(old, "renamed", project)
        assertEquals("renamed", ConversationService.getConversation(old)?.title)
        ConversationService.deleteConversation(old)
        assertNull(ConversationService.getConversation(old))
    }

    @Test
    fun `IDE quick commands - list, read, update, delete, and an unknown id`() {
        // The command is created through CoderiderClient against the server, so the page has one
        // to list.
        val created = CoderiderClient().postIdeCommandCreate(PostIdeCommandCreateRequest().apply { put("name", JsonPrimitive("review")) }) as JsonObject
        val id = created["id"].asString
        val list = response("""{"command":"getIdeCommandList","requestId":"c1","payload":{}}""", "getIdeCommandListResponse")
        assertTrue(list["payload"].asJsonObject["data"].asJsonArray.any { it.asJsonObject["id"].asString == id })
        response("""{"command":"putIdeCommandUpdate","requestId":"c2","payload":{"id":"$id","name":"check"}}""", "putIdeCommandUpdateResponse")
        assertEquals("check", response("""{"command":"getIdeCommandById","requestId":"c3","payload":{"id":"$id"}}""", "getIdeCommandByIdResponse")["payload"].asJsonObject["name"].asString)
        response("""{"command":"deleteIdeCommand","requestId":"c4","payload":{"id":"$id"}}""", "deleteIdeCommandResponse")
        // After the delete, the lookup answers with an Error message type whose message contains
        // 404.
        val error = response("""{"command":"getIdeCommandById","requestId":"c5","payload":{"id":"$id"}}""", "getIdeCommandByIdError")
        assertTrue("404" in error["message"].asString, error.toString())
    }

    @Test
    fun `manual rule files are listed in natural order and filtered by the query`() {
        fun rules(query: String) = response("""{"command":"getRuleFileList","requestId":"r$query","payload":"$query"}""", "getRuleFileListResponse")["payload"]
            .asJsonObject["ruleList"].asJsonArray.map { it.asJsonObject["ruleRelativePath"].asString }
        // Natural order puts b2 before b10 and the nested file last; x_chat.md is left out because
        // it is not a manual rule.
        assertEquals(listOf(".coderider/rules/b2_manual.md", ".coderider/rules/b10_manual.md", ".coderider/rules/sub/a_manual.md"), rules(""))
        // Every manual name contains an a, yet only a_manual.md is kept, so the query is not
        // matched as a substring anywhere in the name.
        assertEquals(listOf(".coderider/rules/sub/a_manual.md"), rules("a"))
    }

    @Test
    fun `the page's models are kept and exported to a file`() {
        // The page's model list is saved into ModelsConfiguration.
        page("""{"command":"modelList","models":[{"key":"lmstudio/mine","id":"mine","baseUrl":"http://localhost:1234/v1"}]}""")
        eventually("kept") { ModelsConfiguration.getInstance().state.models.firstOrNull { it.key == "lmstudio/mine" } }
        val target = File(f.projectDir, "models.json")
        // answer gives the path that the next file dialog returns, so the export writes
        // models.json without user input.
        f.run("answer ${target.path}")
        page("""{"command":"exportModelList"}""")
        val text = eventually("exported") { target.takeIf { it.exists() }?.readText() }
        // The export is formatted JSON, with a space after each colon.
        assertTrue("\"key\": \"lmstudio/mine\"" in text, text)
    }

    @Test
    fun `toolbar commands post their actions, open the settings page or say that memory is off`() {
        // Each toolbar command id is posted back as an action; some names change, for example
        // plusButtonClicked becomes chatButtonClicked.
        for ((id, action) in listOf("mcpButtonClicked" to "mcpButtonClicked", "marketplaceButtonClicked" to "marketplaceButtonClicked",
            "historyButtonClicked" to "historyButtonClicked", "chat.historyOpen" to "chatHistory", "chat.historyClose" to "closeChatHistory",
            "settingsButtonClicked" to "settingsButtonClicked", "plusButtonClicked" to "chatButtonClicked")) {
            val from = page("""{"command":"command","id":"coderider-kilo.$id"}""")
            f.await("""{"type":"action","action":"$action"}""", from)
        }
        // With memory off, checkMemoryEnabled shows a notification instead; memory is switched
        // back on for the other tests.
        CockpitConfiguration.getInstance().state.memoryOpen = false
        var from = page("""{"command":"command","id":"coderider-kilo.checkMemoryEnabled","args":["m"]}""")
        f.await("[notification]", from)
        CockpitConfiguration.getInstance().state.memoryOpen = true
        // model.config with models opens the settings page as a SettingsVirtualFile in the editor.
        page("""{"command":"command","id":"coderider-kilo.model.config","args":["models"]}""")
        eventually("settings open") { FileEditorManager.getInstance(project).openFiles.firstOrNull { it is SettingsVirtualFile } }
    }

    @Test
    fun `the request walks the conversation tree from the question up to the root`() = FakeLlm().use { llm ->
        llm.useModel("lmstudio/rec", "/v1")
        // Each reply is an SSE stream with one chunk, A- plus the last message sent, followed by
        // [DONE], so every answer names the question it answered.
        llm.reply = { body ->
            val q = body["messages"].asJsonArray.last().asJsonObject["content"].asString
            listOf("data: {\"choices\":[{\"delta\":{\"content\":\"A-$q\"},\"finish_reason\":\"stop\"}]}\n\ndata: [DONE]\n\n")
        }
        page("""{"command":"chatChangeModel","key":"lmstudio/rec"}""")
        eventually("the model chosen") { ModelsConfiguration.getInstance().currentChatModel.key.takeIf { it == "lmstudio/rec" } }
        try {
            ChatHandler.newConversation(project)
            // drop(1) skips the first message of each request, leaving only the chat turns.
            fun sent() = llm.requests.last()["messages"].asJsonArray.map { it.asJsonObject["content"].asString }.drop(1)
            val a1 = ask("q1")
            val a2 = ask("q2")
            // The request for q2 carries q1 and its answer: the path from the root down to the
            // question.
            assertEquals(listOf("q1", "A-q1", "q2"), sent())
            answerOf(page("""{"command":"chatRegenerate","msgId":"${a2["msgId"].asString}","inPlace":false}"""))
            // Regenerating a2 as a sibling resends the same path.
            assertEquals(listOf("q1", "A-q1", "q2"), sent())
            // parentId a1 branches q3 off the first answer, so q2 and its answers are left out.
            ask("q3", ""","parentId":"${a1["msgId"].asString}"""")
            assertEquals(listOf("q1", "A-q1", "q3"), sent())
            // Clearing the context at a1 cuts the path, so q4 is sent on its own.
            response("""{"command":"chatClearContext","msgId":"${a1["msgId"].asString}"}""", "conversation")
            ask("q4")
            assertEquals(listOf("q4"), sent())
        } finally {
            page("""{"command":"chatChangeModel","key":"server/standin-chat"}""")
            eventually("the default model") { ModelsConfiguration.getInstance().currentChatModel.key.takeIf { it == "server/standin-chat" } }
        }
    }
}
