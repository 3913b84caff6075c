package cn.lordario.kilo.jetbrains.llmClient

import cn.lordario.kilo.jetbrains.client.coderiderAuthToken
import cn.lordario.kilo.jetbrains.common.ContentLengthExceededException
import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.services.GenerationCallbacks
import cn.lordario.kilo.jetbrains.utils.ChatParameters
import cn.lordario.kilo.jetbrains.utils.generateOkHttpClientBuilder
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.StreamResetException
import okio.BufferedSource

/**
 * A streaming chat API. [chat] returns at once and answers on [GenerationCallbacks] from a network
 * thread. The model is looked up in [ModelsConfiguration] by the name the parameters carry (key or
 * id), and its base URL and API key come from there.
 */
abstract class ChatClient {
    protected val gson = Gson()
    private val httpClient: OkHttpClient by lazy { generateOkHttpClientBuilder().build() }

    /**
     * Starts the request; the returned function cancels it. After a cancel the answer ends through
     * onError with a StreamResetException ("stream was reset: CANCEL"), or through onComplete when
     * the whole answer had already arrived.
     */
    fun chat(params: ChatParameters, callbacks: GenerationCallbacks): () -> Unit {
        val stream = ChatStream(callbacks)
        httpClient.dispatcher.executorService.execute {
            try {
                val name = params.model ?: params.loomModel ?: params.modelId ?: ""
                val model = findModel(name)
                val call = httpClient.newCall(buildRequest(params, name, model))
                if (stream.attach(call)) {
                    call.execute().use { response ->
                        if (!response.isSuccessful) throw httpError(response)
                        readStream(response.body!!.source(), stream)
                    }
                }
            } catch (e: Throwable) {
                stream.fail(e)
            }
        }
        return stream::cancel
    }

    protected abstract fun buildRequest(params: ChatParameters, name: String, model: ModelsConfiguration.ModelConfig?): Request

    /**
     * Reads the whole answer from the response body into [stream], ending it with complete or
     * sensitive; a body that ends before the answer is complete throws.
     */
    internal abstract fun readStream(source: BufferedSource, stream: ChatStream)

    /**
     * The model with this key, else the first with this id.
     */
    private fun findModel(name: String): ModelsConfiguration.ModelConfig? {
        val models = ModelsConfiguration.getInstance().loomModels
        return models[name] ?: models.values.firstOrNull { it.id == name }
    }

    /**
     * The model's base URL. A "server" model without one is served by the CodeRider server under
     * /v1; any other model must have one.
     */
    protected fun baseUrl(name: String, model: ModelsConfiguration.ModelConfig?): String {
        model?.baseUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.removeSuffix("/") }
        if (isServerModel(model)) {
            val host = CockpitConfiguration.getInstance().state.coderiderServerHost.trim().removeSuffix("/")
            if (host.isNotEmpty()) return "$host/v1"
        }
        throw CustomException("The model $name has no base URL.")
    }

    protected fun isServerModel(model: ModelsConfiguration.ModelConfig?) =
        model == null || model.key.substringBefore("/") == "server"

    /**
     * The model's API key; a server model without one uses the CodeRider login.
     */
    protected fun authorized(builder: Request.Builder, model: ModelsConfiguration.ModelConfig?): Request.Builder {
        val key = model?.apiKey?.takeIf { it.isNotBlank() }
            ?: if (isServerModel(model)) coderiderAuthToken else null
        key?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    protected fun jsonBody(body: Any) = gson.toJson(body).toRequestBody(JSON)

    protected fun messages(params: ChatParameters) =
        params.messages.map { mapOf("role" to it.role.name, "content" to it.content) }

    /**
     * A context window overflow becomes [ContentLengthExceededException], so the composer can
     * shorten its history and retry.
     */
    private fun httpError(response: Response): CustomException {
        val body = response.body?.string().orEmpty()
        val message = errorMessage(body) ?: response.message
        val text = "Model request failed: ${response.code} $message".trim()
        return if (Regex("context[_ ]length|maximum context", RegexOption.IGNORE_CASE).containsMatchIn(body)) {
            ContentLengthExceededException(text)
        } else {
            CustomException(text)
        }
    }

    /**
     * The message of an error body: {"error": "..."} or {"error": {"message": "..."}}.
     */
    internal fun errorMessage(body: String): String? = runCatching {
        val error: JsonElement? = JsonParser.parseString(body).asJsonObject["error"]
        when {
            error == null || error.isJsonNull -> null
            error.isJsonObject -> error.asJsonObject["message"]?.asString ?: error.toString()
            else -> error.asString
        }
    }.getOrNull() ?: body.takeIf { it.isNotBlank() }

    /**
     * One line of a stream as JSON; a line that is not a JSON object breaks the stream.
     */
    protected fun parseChunk(line: String): JsonObject = try {
        JsonParser.parseString(line).asJsonObject
    } catch (e: Exception) {
        throw CustomException("The model sent a malformed chunk: ${line.take(200)}")
    }

    protected fun JsonObject.string(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    protected fun JsonObject.long(name: String): Long? = get(name)?.takeIf { it.isJsonPrimitive }?.asLong

    protected fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}

/**
 * One answer in progress: it accumulates the text, hands the whole text to every onChange, and
 * makes sure exactly one ending callback fires.
 */
internal class ChatStream(private val callbacks: GenerationCallbacks) {
    private val text = StringBuilder()
    private val reasoning = StringBuilder()
    private val ended = AtomicBoolean(false)

    @Volatile
    private var cancelled = false

    @Volatile
    private var call: Call? = null

    /**
     * False when the request was cancelled before it started; it then ends as cancelled.
     */
    fun attach(call: Call): Boolean {
        this.call = call
        if (cancelled) {
            call.cancel()
            fail(IOException("Canceled"))
            return false
        }
        return true
    }

    /**
     * A reasoning delta is reported with the whole reasoning so far; a text delta with null
     * reasoning, so reasoning and text are never mixed in one call.
     */
    fun append(content: String?, reasoningContent: String?) {
        if (ended.get() || cancelled) return
        if (!reasoningContent.isNullOrEmpty()) {
            reasoning.append(reasoningContent)
            callbacks.onChange(text.toString(), reasoning.toString())
        }
        if (!content.isNullOrEmpty()) {
            text.append(content)
            callbacks.onChange(text.toString(), null)
        }
    }

    fun metric(inputTokens: Long?, outputTokens: Long?) {
        if (!ended.get()) callbacks.metric(inputTokens, outputTokens)
    }

    fun complete() {
        if (ended.compareAndSet(false, true)) {
            callbacks.onComplete(text.toString(), reasoning.toString().ifEmpty { null })
        }
    }

    fun sensitive() {
        if (ended.compareAndSet(false, true)) callbacks.onSensitive()
    }

    /**
     * After a cancel any failure is reported as the cancel. A failure to reach the server
     * becomes a [CustomException] with a message for the user.
     */
    fun fail(error: Throwable) {
        if (!ended.compareAndSet(false, true)) return
        val reported = when {
            cancelled -> StreamResetException(ErrorCode.CANCEL)
            error is CustomException -> error
            error is IOException -> CustomException("Cannot reach the model: ${error.message ?: error.javaClass.simpleName}")
            else -> error
        }
        callbacks.onError(text.toString(), reported)
    }

    fun cancel() {
        if (ended.get()) return
        cancelled = true
        call?.cancel()
    }
}
