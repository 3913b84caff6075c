/*
 * Tests the model clients that ChatHandler.getLLMClient picks by the model key's prefix, running
 * them against FakeLlm, a local HTTP server that records each request and streams scripted body
 * pieces. Each test first registers the model with useModel and then asks through a Recorder. Its
 * latch opens on onComplete, onError or onSensitive. The tests check how OpenAI-style SSE and
 * Ollama NDJSON streams become cumulative text, reasoning and token counts, and what each stream
 * or server failure ends with. The last test cancels a slow stream partway through.
 */
package cn.lordario.kilo.jetbrains.llmClient

import cn.lordario.kilo.jetbrains.chat.ChatHandler
import cn.lordario.kilo.jetbrains.common.ContentLengthExceededException
import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.services.GenerationCallbacks
import cn.lordario.kilo.jetbrains.utils.ChatParameters
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import okhttp3.internal.http2.StreamResetException
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * A model server for tests: records each request body and answers with [status] and the body
 * pieces [reply] gives, flushed one by one [delayMs] apart.
 */
class FakeLlm : AutoCloseable {
    /**
     * Both lists are appended in arrival order, so `single()` in a test also asserts that exactly
     * one request was sent.
     */
    val requests = CopyOnWriteArrayList<JsonObject>()
    val headers = CopyOnWriteArrayList<String?>()
    /**
     * These are volatile because the test thread sets them while the server's handler thread reads
     * them.
     */
    @Volatile var status = 200
    @Volatile var delayMs = 0L
    @Volatile var reply: (JsonObject) -> List<String> = { listOf() }
    /**
     * Port 0 lets the OS pick a free port, which `url` reads back from the bound address.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = JsonParser.parseString(ex.requestBody.readAllBytes().decodeToString()).asJsonObject
            requests.add(body)
            headers.add(ex.requestHeaders.getFirst("Authorization"))
            // A response length of 0 makes the server use chunked encoding, so pieces can be
            // streamed without a known total length.
            ex.sendResponseHeaders(status, 0)
            // Write failures are swallowed, for example when a cancelled client closes the socket
            // mid-stream.
            runCatching {
                ex.responseBody.use { out ->
                    reply(body).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(delayMs) }
                }
            }
        }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}"

    /** Makes [key] a model served here, with base URL [url] + [path]. */
    fun useModel(key: String, path: String = "", apiKey: String? = null) = ModelsConfiguration.getInstance().state.apply {
        customModelAvailable = true
        models = models.filter { it.key != key } +
            ModelsConfiguration.ModelConfig(key, key.substringAfter("/"), baseUrl = url + path, apiKey = apiKey)
    }

    override fun close() = http.stop(0)
}

/** Records the callbacks of one answer; [done] opens on its end. */
class Recorder : GenerationCallbacks {
    val changes = CopyOnWriteArrayList<Pair<String, String?>>()
    /**
     * Holds a (text, reasoning) pair on completion, the Throwable on error, or the string
     * "sensitive".
     */
    @Volatile var end: Any? = null
    var metric: Pair<Long?, Long?>? = null
    val done = CountDownLatch(1)
    override fun onChange(text: String, reasonText: String?) { changes.add(text to reasonText) }
    override fun onComplete(text: String?, reasonText: String?) { end = text to reasonText; done.countDown() }
    override fun onError(text: String?, error: Throwable) { end = error; done.countDown() }
    override fun onSensitive() { end = "sensitive"; done.countDown() }
    override fun metric(inputTokens: Long?, outputTokens: Long?) { metric = inputTokens to outputTokens }
    /**
     * Waits at most 10 s, failing with "no end", then returns whatever ended the answer.
     */
    fun await(): Any? = assertTrue(done.await(10, TimeUnit.SECONDS), "no end").let { end }
}

class ChatClientTest {
    /**
     * Sends one user message "hi" at temperature 0.5 and returns at once, without waiting for the
     * answer.
     */
    private fun ask(key: String): Recorder = Recorder().also {
        ChatHandler.getLLMClient(key).chat(ChatParameters(listOf(Message(Role.user, "hi")), temperature = 0.5, modelId = key), it)
    }

    @Test
    fun `the model key's prefix picks the client`() {
        assertIs<OllamaClient>(ChatHandler.getLLMClient("ollama/llama3"))
        // A key with no slash, such as "server", and any prefix other than "ollama" give the
        // OpenAI client.
        for (key in listOf("lmstudio/a", "deepseek/b", "maas/c", "server", "other/d")) assertIs<OpenAiClient>(ChatHandler.getLLMClient(key))
    }

    @Test
    fun `an OpenAI-style SSE stream gives the whole text at each change, reasoning only while it arrives, and usage`() = FakeLlm().use { llm ->
        llm.useModel("lmstudio/m1", "/v1", apiKey = "k1")
        // The first piece is an SSE comment that must be skipped. The third holds two events in
        // one write, so events must be split on blank lines, not on writes. Usage arrives with an
        // empty choices list just before [DONE].
        llm.reply = {
            listOf(
                ": keep-alive\n\n",
                """data: {"choices":[{"delta":{"reasoning_content":"think"}}]}""" + "\n\n",
                """data: {"choices":[{"delta":{"content":"Hel"}}]}""" + "\n\n" + """data: {"choices":[{"delta":{"content":"lo"},"finish_reason":"stop"}]}""" + "\n\n",
                """data: {"choices":[],"usage":{"prompt_tokens":3,"completion_tokens":2}}""" + "\n\ndata: [DONE]\n\n",
            )
        }
        val r = ask("lmstudio/m1")
        assertEquals("Hello" to "think", r.await())
        // Text accumulates ("Hel", then "Hello"), and reasoning is reported as null once content
        // starts.
        assertEquals(listOf("" to "think", "Hel" to null, "Hello" to null), r.changes)
        assertEquals(3L to 2L, r.metric)
        val body = llm.requests.single()
        assertEquals("m1", body["model"].asString)
        assertEquals(0.5, body["temperature"].asDouble)
        assertTrue(body["stream"].asBoolean && body["messages"].toString() == """[{"role":"user","content":"hi"}]""", body.toString())
        assertEquals("Bearer k1", llm.headers.single())
    }

    @Test
    fun `an Ollama NDJSON stream ends on done with the token counts`() = FakeLlm().use { llm ->
        llm.useModel("ollama/m2")
        // Each line is one JSON object. The final `done: true` line carries prompt_eval_count 7
        // and eval_count 4, which become the input and output token counts.
        llm.reply = {
            listOf(
                """{"message":{"role":"assistant","content":"Hi "},"done":false}""" + "\n",
                """{"message":{"role":"assistant","content":"there"},"done":false}""" + "\n",
                """{"message":{"role":"assistant","content":""},"done":true,"prompt_eval_count":7,"eval_count":4}""" + "\n",
            )
        }
        val r = ask("ollama/m2")
        assertEquals("Hi there" to null, r.await())
        // The last line's empty content adds no change, so there are only two.
        assertEquals(listOf<Pair<String, String?>>("Hi " to null, "Hi there" to null), r.changes)
        assertEquals(7L to 4L, r.metric)
        // Ollama takes temperature under "options", not at the top level.
        assertEquals(0.5, llm.requests.single()["options"].asJsonObject["temperature"].asDouble)
    }

    @Test
    fun `broken streams, error replies and flagged content end the answer without onComplete`() = FakeLlm().use { llm ->
        llm.useModel("maas/b", "/v1")
        llm.useModel("ollama/b")
        // Status and reply stay set on the shared server until the next call changes them.
        fun end(key: String, status: Int = 200, vararg body: String): Any? {
            llm.status = status
            llm.reply = { body.toList() }
            return ask(key).await()
        }
        val malformed = end("maas/b", 200, "data: {\"choices\":[{\"delta\":{\"content\":\"a\"}}]}\n\n", "data: {not json\n\n")
        assertTrue(malformed is CustomException && "malformed" in malformed.message!!, malformed.toString())
        // A stream that closes with no finish_reason or [DONE] counts as cut short.
        val cut = end("maas/b", 200, "data: {\"choices\":[{\"delta\":{\"content\":\"a\"}}]}\n\n")
        assertTrue(cut is CustomException && "ended before" in cut.message!!, cut.toString())
        val ollamaCut = end("ollama/b", 200, "{\"message\":{\"content\":\"a\"},\"done\":false}\n")
        assertTrue(ollamaCut is CustomException && "ended before" in ollamaCut.message!!, ollamaCut.toString())
        val inStream = end("ollama/b", 200, "{\"error\":\"model not loaded\"}\n")
        assertTrue(inStream is CustomException && "model not loaded" in inStream.message!!, inStream.toString())
        // A 400 with code context_length_exceeded gives its own exception, whose message starts
        // with the status and the server's message.
        val tooLong = end("maas/b", 400, """{"error":{"message":"too long","code":"context_length_exceeded"}}""")
        assertTrue(tooLong is ContentLengthExceededException && "400 too long" in tooLong.message!!, tooLong.toString())
        assertEquals("sensitive", end("maas/b", 200, "data: {\"choices\":[{\"delta\":{},\"finish_reason\":\"content_filter\"}]}\n\n"))
        // With the server stopped, the next request cannot connect at all.
        llm.close()
        val down = end("maas/b")
        assertTrue(down is CustomException && "Cannot reach the model" in down.message!!, down.toString())
    }

    @Test
    fun `cancelling mid-stream ends the answer with a CANCEL stream reset`() = FakeLlm().use { llm ->
        llm.useModel("deepseek/slow", "/v1")
        // 21 pieces 300 ms apart take about 6 s, which leaves time to cancel partway through.
        llm.delayMs = 300
        llm.reply = { List(20) { "data: {\"choices\":[{\"delta\":{\"content\":\"x\"}}]}\n\n" } + "data: [DONE]\n\n" }
        val r = Recorder()
        // `chat` returns a function that cancels the request. Here the model is given through
        // `model` rather than `modelId`.
        val cancel = ChatHandler.getLLMClient("deepseek/slow").chat(ChatParameters(listOf(Message(Role.user, "hi")), model = "slow"), r)
        // Waits for the first change so the cancel hits a stream that is still open.
        while (r.changes.isEmpty()) Thread.sleep(10)
        cancel()
        val end = r.await()
        assertTrue(end is StreamResetException && "CANCEL" in end.message!!, end.toString())
        // Fewer than 20 changes shows that the stream stopped early.
        assertTrue(r.changes.size < 20)
    }
}
