package cn.lordario.kilo.jetbrains.llmClient

import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.utils.ChatParameters
import okhttp3.Request
import okio.BufferedSource

/**
 * OpenAI-style chat completions, streamed as server-sent events: `POST {base}/chat/completions`,
 * where the base URL usually ends in /v1. Used for lmstudio, deepseek, maas, server and unknown
 * key prefixes.
 */
class OpenAiClient : ChatClient() {

    override fun buildRequest(params: ChatParameters, name: String, model: ModelsConfiguration.ModelConfig?): Request {
        val base = baseUrl(name, model)
        val url = if (base.endsWith("/chat/completions")) base else "$base/chat/completions"
        val body = linkedMapOf<String, Any>(
            "model" to (model?.id ?: name),
            "messages" to messages(params),
            "stream" to true,
            "stream_options" to mapOf("include_usage" to true),
        )
        params.temperature?.let { body["temperature"] = it }
        (params.stopWords ?: params.stop)?.takeIf { it.isNotEmpty() }?.let { body["stop"] = it }
        // The CodeRider server's own models also take the conversation and task they serve.
        if (isServerModel(model)) {
            params.conversationId?.let { body["conversation_id"] = it }
            params.taskId?.let { body["task_id"] = it }
        }
        return authorized(Request.Builder().url(url), model)
            .header("Accept", "text/event-stream")
            .post(jsonBody(body))
            .build()
    }

    /**
     * Reads `data: {chunk}` events up to `data: [DONE]`. A finish_reason of "content_filter" is
     * the sensitive-content signal. Other lines (comments, event names, blank lines) are skipped.
     */
    override fun readStream(source: BufferedSource, stream: ChatStream) {
        var finished = false
        while (true) {
            val line = source.readUtf8Line() ?: break
            if (!line.startsWith("data:")) continue
            val data = line.removePrefix("data:").trim()
            if (data == "[DONE]") {
                stream.complete()
                return
            }
            val chunk = parseChunk(data)
            chunk["error"]?.let { throw CustomException("Model error: ${errorMessage(chunk.toString())}") }
            chunk.obj("usage")?.let { stream.metric(it.long("prompt_tokens"), it.long("completion_tokens")) }
            val choice = chunk.getAsJsonArray("choices")?.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
                ?: continue
            choice.obj("delta")?.let { delta ->
                stream.append(delta.string("content"), delta.string("reasoning_content") ?: delta.string("reasoning"))
            }
            when (choice.string("finish_reason")) {
                null -> {}
                "content_filter" -> {
                    stream.sensitive()
                    return
                }
                else -> finished = true
            }
        }
        if (!finished) throw CustomException("The model's answer stream ended before the answer was complete.")
        stream.complete()
    }
}
