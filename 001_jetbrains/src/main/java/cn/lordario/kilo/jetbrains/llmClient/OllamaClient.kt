/*
 * ChatClient.chat executes the request that buildRequest makes from the ChatParameters, then hands
 * the response body to readStream. readStream feeds each line's message into the shared ChatStream
 * until a line reports done, then records token counts and completes the answer.
 */
package cn.lordario.kilo.jetbrains.llmClient

import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.utils.ChatParameters
import okhttp3.Request
import okio.BufferedSource

/**
 * Ollama's chat API, streamed as one JSON object a line: `POST {base}/api/chat`, where the base
 * URL is the Ollama server's root.
 */
class OllamaClient : ChatClient() {

    override fun buildRequest(params: ChatParameters, name: String, model: ModelsConfiguration.ModelConfig?): Request {
        val base = baseUrl(name, model)
        val url = if (base.endsWith("/api/chat")) base else "$base/api/chat"
        val options = linkedMapOf<String, Any>()
        params.temperature?.let { options["temperature"] = it }
        (params.stopWords ?: params.stop)?.takeIf { it.isNotEmpty() }?.let { options["stop"] = it }
        val body = linkedMapOf<String, Any>(
            "model" to (model?.id ?: name),
            "messages" to messages(params),
            "stream" to true,
        )
        // The options object is sent only when a temperature or stop words are set.
        if (options.isNotEmpty()) body["options"] = options
        return authorized(Request.Builder().url(url), model).post(jsonBody(body)).build()
    }

    /**
     * Reads lines `{"message":{"content":"…","thinking":"…"},"done":false}` up to the one with
     * `"done":true`, which carries the token counts.
     */
    override fun readStream(source: BufferedSource, stream: ChatStream) {
        while (true) {
            val line = source.readUtf8Line() ?: break
            if (line.isBlank()) continue
            val chunk = parseChunk(line)
            // A line carrying an error throws, and ChatClient.chat passes that to ChatStream.fail,
            // so the answer ends through onError.
            chunk["error"]?.let { throw CustomException("Model error: ${errorMessage(chunk.toString())}") }
            // A line may carry content, thinking, or both; append reports them to the callbacks
            // separately.
            chunk.obj("message")?.let { stream.append(it.string("content"), it.string("thinking")) }
            if (chunk.get("done")?.asBoolean == true) {
                stream.metric(chunk.long("prompt_eval_count"), chunk.long("eval_count"))
                stream.complete()
                return
            }
        }
        // The body ended without a done line, so the answer is reported as an error rather than as
        // complete.
        throw CustomException("The model's answer stream ended before the answer was complete.")
    }
}
