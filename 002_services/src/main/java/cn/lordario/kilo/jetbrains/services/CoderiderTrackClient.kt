/*
 * Collects plugin usage metrics (active users, usage time, commands, completion suggestions and
 * adoptions, chat latency, token counts and AI code generation per scene) and sends them to a
 * metrics server. Each record function builds a JSON payload by string templating.
 * postBatchRequest then queues it for batching and also hands it to TrackService when the
 * dashboard switch is on. A single background coroutine, started by the first queued event, checks
 * every ten seconds and sends the whole queue in one POST once ten events are waiting or a minute
 * has passed since the last flush. The dashboard switch, server host and user and group ids are
 * read from CockpitConfiguration when each event is sent, and the bearer token comes from
 * coderiderAuthToken.
 */
package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.autocomplete.totalBytesChanged
import cn.lordario.kilo.jetbrains.client.coderiderAuthToken
import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.constants.logger
import cn.lordario.kilo.jetbrains.utils.generateOkHttpClientBuilder

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.intellij.openapi.application.ApplicationInfo

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import javax.swing.Timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object CoderiderTrackClient {
    /**
     * Created lazily, so the HTTP client is built only when the first request goes out; the batch
     * path and the single-post path share it.
     */
    private val client: OkHttpClient by lazy {
        generateOkHttpClientBuilder().build()
    }

    /**
     * Constant names follow the wire values, with underscores where the wire form has hyphens,
     * because identifiers cannot contain hyphens.
     */
    enum class CommandType {
        completion, chat, rag, explain_code, document_code, generate_docstrings,
        function_comment, edit_code, generate_test, smell_code, on_boarding, mr_summary,
        issue_summary, commit_message, codereview, file_codereview, loom_execution, codereview_agent;

        companion object {
            /**
             * Produces the wire form, e.g. explain_code becomes "explain-code".
             */
            fun toStringValue(value: CommandType) = try {
                value.toString().replace("_", "-")
            } catch (e: IllegalArgumentException) {
                null
            }

            /**
             * Reverse of toStringValue: "generate-test" maps to generate_test, and a name that
             * matches no constant makes valueOf throw, which yields null.
             */
            fun toEnum(value: String): CommandType? {
                return try {
                    valueOf(value.replace("-", "_"))
                } catch (e: IllegalArgumentException) {
                    return null
                }
            }
        }
    }

    /**
     * Read once when the object is initialised, so the value is fixed for the session.
     */
    private val ideName = ApplicationInfo.getInstance().fullApplicationName

    /**
     * An application name containing "android" in any letter case reports as "android", and any
     * other name reports as "jetbrain"; most payloads carry this in their "ide" field.
     */
    private val ide = if (ideName.lowercase().contains("android")) {
        "android"
    } else {
        "jetbrain"
    }

    /**
     * Runs the periodic flush loop and each HTTP call, so blocking network I/O never happens on
     * the caller's thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * flushEvents sends these names unchanged, via type.name, as the "event_type" of each batched
     * entry.
     */
    enum class EventType {
        active_user, usage_duration, command_usage, code_completion_adopted,
        code_completion_suggested, chat_ttft, token_usage, loom_completed,
        review_generate, review_apply, review_feedback,
        ai_code_suggestion_display, ai_code_suggestion_adopt, ai_code_adopt_diff,
        ai_code_generate_diff, ai_generate_reject, ai_code_generation
    }

    /**
     * Non-null once startTrackTimer has run; later calls to startTrackTimer see it and return
     * early.
     */
    var trackTimer: Timer? = null

    /**
     * At a ten-second check, a queue holding at least this many events triggers a flush.
     */
    private const val MAX_BATCH_SIZE = 10
    private const val MAX_WAIT_TIME_MS = 60 * 1000L  // 最大等待 1 分钟

    /**
     * Lock-free queue of (type, JSON text) pairs; producers add from any thread and flushEvents
     * drains it.
     */
    private val eventQueue = ConcurrentLinkedQueue<Pair<EventType, String>>()
    /**
     * Starts at object creation, so a check that happens a minute or more after load flushes at
     * once.
     */
    private val lastFlushTime = AtomicLong(System.currentTimeMillis())
    private var flushJob: Job? = null

    /**
     * Synchronized so that two threads queuing the first events at the same time cannot both
     * launch a flush loop; the isActive check and the flushJob assignment run under the object's
     * lock.
     */
    @Synchronized
    private fun enqueueEvent(eventType: EventType, data: String) {
        eventQueue.add(eventType to data)

        // The loop below never returns, so once it is running later calls only add to the queue.
        if (flushJob?.isActive == true) return;
        flushJob = coroutineScope.launch {
            while (true) {
                try {
                    // The conditions are tested only on these ticks, so a full batch of ten can
                    // wait up to ten more seconds before it is sent.
                    delay(10 * 1000)
                    val now = System.currentTimeMillis()
                    if (eventQueue.size >= MAX_BATCH_SIZE ||
                        now - lastFlushTime.get() >= MAX_WAIT_TIME_MS
                    ) {
                        flushEvents()
                        // The clock is reset even when flushEvents sent nothing (dashboard off, no
                        // token, empty host). The queue has already been drained by then, so the
                        // minute restarts either way.
                        lastFlushTime.set(System.currentTimeMillis())
                    }
                } catch (e: CustomException) {
                    logger.warn("flushEvents error", e);
                }
            }
        }
    }

    private fun flushEvents() {
        // Polls until the queue is empty, so events added while draining are included in this
        // batch.
        val eventsToSend = mutableListOf<Map<String, Any>>()
        while (true) {
            val pair = eventQueue.poll() ?: break
            val (type, data) = pair

            // Parsing each payload back into a JsonElement lets Gson embed it as a nested object
            // instead of an escaped string; text that fails to parse is logged and skipped.
            val element: JsonElement = try {
                JsonParser.parseString(data)
            } catch (e: Exception) {
                e.printStackTrace()
                logger.info("Invalid JSON event data: $data")
                continue
            }

            eventsToSend.add(
                mapOf(
                    "event_type" to type.name,
                    "data" to element
                )
            )
        }

        // No valid events were drained, so no POST is made.
        if (eventsToSend.isEmpty()) return

        // If the configuration lookup throws, the events drained above are discarded.
        val cockpitConfig = try {
            CockpitConfiguration.getInstance().state
        } catch (e: Exception) {
            logger.warn("Failed to flushEvents", e);
            return
        }

        // With the dashboard off, and below with no token or an empty host, the drained events are
        // discarded rather than put back in the queue.
        if (!cockpitConfig.dashboardOpen) return

        val token = coderiderAuthToken ?: return
        val baseUrl = cockpitConfig.coderiderServerHost
        if (baseUrl.isEmpty()) return

        val endpoint = "$baseUrl/api/v1/metrics/batch-events"
        // Body shape, for example:
        // {"events":[{"event_type":"chat_ttft","data":{"ttft_time_ms":850,"model":"m"}}]}.
        val requestBodyJson = Gson().toJson(mapOf("events" to eventsToSend))

        val requestBody = requestBodyJson.toRequestBody(
            "application/json".toMediaTypeOrNull()
        )

        // OkHttp's url() throws IllegalArgumentException for text it cannot parse as an HTTP URL,
        // for example a host given without a scheme; the batch is then dropped.
        val request = try {
            Request.Builder()
                .url(endpoint)
                .post(requestBody)
                .addHeader("accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $token")
                .build()
        } catch (e: IllegalArgumentException) {
            logger.warn("Invalid batch request url: $endpoint", e)
            return
        }

        // The blocking execute runs on the IO dispatcher. Failures and non-2xx codes are only
        // logged and never retried.
        coroutineScope.launch {
            try {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        logger.info("flushEvents request failed: ${response.code}")
                    }
                }
            } catch (e: Exception) {
                logger.warn("flushEvents request error", e)
            }
        }
    }

    /**
     * Every record call sends its event both ways: into the batch queue for the metrics endpoint
     * and straight to TrackService.
     */
    private fun postBatchRequest(eventType: EventType, data: String) {
        enqueueEvent(eventType, data)
        postTrackService(eventType, data)
    }

    /**
     * Reads the dashboard switch on every call; TrackService gets the event only while the switch
     * is on.
     */
    private fun postTrackService(eventType: EventType, data: String) {
        val cockpitConfig = CockpitConfiguration.getInstance().state
        if (cockpitConfig.dashboardOpen) {
            TrackService.track(eventType, data)
        }
    }

    /**
     * Posts one JSON body to <host>/api/v1/metrics/<endpoint>, with the same dashboard and token
     * conditions as the batch path. The response is logged only.
     */
    private fun postRequest(endpoint: String, jsonBody: String = "") {
        val cockpitConfig = CockpitConfiguration.getInstance().state
        if (cockpitConfig.dashboardOpen) {
            val requestBody = jsonBody.toRequestBody("application/json".toMediaTypeOrNull())
            val token = coderiderAuthToken ?: return
            val BASE_URL = "${cockpitConfig.coderiderServerHost}/api/v1/metrics";
            val request = Request.Builder()
                .url("$BASE_URL/$endpoint")
                .post(requestBody)
                .addHeader("accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $token")
                .build()
            if (cockpitConfig.coderiderServerHost.isNotEmpty()) {
                coroutineScope.launch {
                    try {
                        client.newCall(request).execute().use { response ->
                            if (!response.isSuccessful) {
                                logger.info("postRequest $endpoint failed: ${response.code}")
                            }
                        }
                    } catch (e: Exception) {
                        logger.warn("postRequest $endpoint error", e)
                    }
                }
            }
        }
    }

    /**
     * 组装 group_id 字段字符串。groupId 为 null 时追加空字符串，拼入 JSON 后自动消失。
     * 例如：`"group_id": 123,` 或 `""`
     */
    private fun groupIdField(): String {
        val groupId = CockpitConfiguration.getInstance().state.groupId
        return if (groupId != null) "\"group_id\": $groupId," else ""
    }

    /**
     * Needs a configured userId; without one, nothing is recorded. Example payload: {"group_id":
     * 7, "user_id": "u1", "ide": "jetbrain"}.
     */
    fun recordActiveUser() {
        val userId = CockpitConfiguration.getInstance().state.userId ?: return
        val data = """
            {
              ${groupIdField()}
              "user_id": "$userId",
              "ide": "$ide"
            }
        """.trimIndent()
        postBatchRequest(EventType.active_user, data)
    }

    /**
     * Public scope for callers and for the usage timer, separate from the scope that runs the
     * flush loop.
     */
    val ioCoroutineScope = CoroutineScope(Dispatchers.IO)

    fun launchInIOScope(block: suspend CoroutineScope.() -> Unit) {
        ioCoroutineScope.launch {
            block()
        }
    }

    /**
     * Creates at most one timer; while trackTimer is set, later calls do nothing.
     */
    fun startTrackTimer() {
        if (trackTimer != null) return;
        val seconds = 60;
        val delay = seconds * 1000;
        // A Swing Timer fires on the event dispatch thread and repeats by default. Each tick moves
        // the work to the IO scope so usePluginRecord does not block the UI, and passes 60, the
        // same as the interval, as the seconds of use.
        val newTimer = Timer(delay) {
            launchInIOScope {
                try {
                    TrackService.usePluginRecord(seconds);
                } catch (e: CustomException) {
                    logger.warn("usePluginRecord error", e);
                }
            }
        };
        newTimer.start();
        trackTimer = newTimer;
    }

    /**
     * With no user id configured, the call returns before any event is built.
     */
    fun recordUsageDuration(durationSeconds: Int) {
        val now = System.currentTimeMillis()
        val userId = CockpitConfiguration.getInstance().state.userId ?: return
        val data = """
            {
              ${groupIdField()}
              "user_id": "$userId",
              "duration_seconds": $durationSeconds,
              "ide": "$ide",
              "timestamp": $now
            }
        """.trimIndent()
        postBatchRequest(EventType.usage_duration, data)
    }

    /**
     * A null model is written as the quoted text null, as in every template here that quotes the
     * model.
     */
    fun recordCommandUsage(command: CommandType, model: String?) {
        val data = """
            {
              ${groupIdField()}
              "command": "${CommandType.toStringValue(command)}",
              "model": "$model"
            }
        """.trimIndent()
        postBatchRequest(EventType.command_usage, data)
    }

    /**
     * lines is inserted without quotes, so 12 becomes the number 12 and null becomes a JSON null.
     */
    fun recordCodeCompletionSuggested(model: String?, lines: Int?) {
        val data = """
            {
              ${groupIdField()}
              "ide": "$ide",
              "model": "$model",
              "suggest_lines": $lines
            }
        """.trimIndent()
        postBatchRequest(EventType.code_completion_suggested, data)
    }

    /**
     * human_chars is always sent as 0 here, while adopted lines and chars default to 0 and
     * language to "unknown" when the caller leaves them out.
     */
    fun recordCodeCompletionAdopted(
        lines: Int? = 0,
        model: String,
        language: String? = "unknown",
        adoptedChars: Int? = 0
    ) {
        val data = """
            {
              ${groupIdField()}
              "adopted_lines": $lines,
              "ide": "$ide",
              "model": "$model",
              "adopted_chars": $adoptedChars,
              "human_chars": 0,
              "language": "$language"
            }
        """.trimIndent()
        postBatchRequest(EventType.code_completion_adopted, data)
    }

    fun recordChatTTFT(ttftTimeMs: Long, model: String?) {
        val data = """
            {
              ${groupIdField()}
              "ttft_time_ms": $ttftTimeMs,
              "model": "$model"
            }
        """.trimIndent()
        postBatchRequest(EventType.chat_ttft, data)
    }

    /**
     * Both token counts are inserted unquoted, so a null count becomes a JSON null.
     */
    fun recordTotalTokenUsage(inputTokens: Int?, outputTokens: Int?, model: String?) {
        val data = """
            {
              ${groupIdField()}
              "input_tokens": $inputTokens,
              "output_tokens": $outputTokens,
              "model": "$model"
            }
        """.trimIndent()
        postBatchRequest(EventType.token_usage, data)
    }

    fun loomCompleted() {
        val data = """
            {
              ${groupIdField()}
              "ide": "$ide"
            }
        """.trimIndent()
        postBatchRequest(EventType.loom_completed, data)
    }

    fun recordAICodeGenerationEvent(
        scene: SceneType,
        aiGeneratedChars: Long,
        model: String? = null
    ) {
        // totalBytesChanged is a counter shared with the autocomplete package. getAndSet(0) reads
        // and clears it in one atomic step, so each typed character counts in only one event: a
        // count of 42 is sent as user_input_chars 42, and the next event starts from 0.
        logger.info("documentChanged: totalBytesChanged accept: ${totalBytesChanged}");
        val humanChars = totalBytesChanged.getAndSet(0);
        val data = """
        {
          ${groupIdField()}
          "ide": "$ide",
          "scene": "$scene",
          "ai_generated_chars": $aiGeneratedChars,
          "user_input_chars": $humanChars,
          "model": "$model"
        }
        """.trimIndent()
        postBatchRequest(EventType.ai_code_generation, data)
    }

    fun recordAICodeSuggestionDisplayEvent(
        scene: SceneType,
        displayLineCount: Int,
        model: String? = null
    ) {
        val data = """
        {
          ${groupIdField()}
          "ide": "$ide",
          "scene": "$scene",
          "display_line_count": $displayLineCount,
          "model": "$model"
        }
        """.trimIndent()
        postBatchRequest(EventType.ai_code_suggestion_display, data)
    }

    fun recordAICodeSuggestionAdoptEvent(
        scene: SceneType,
        adoptedCount: Int,
        adoptedLineCount: Int,
        model: String? = null
    ) {
        val data = """
        {
          ${groupIdField()}
          "ide": "$ide",
          "scene": "$scene",
          "adopted_count": $adoptedCount,
          "adopted_line_count": $adoptedLineCount,
          "model": "$model"
        }
        """.trimIndent()
        postBatchRequest(EventType.ai_code_suggestion_adopt, data)
    }

    fun recordAICodeAdoptDiffEvent(
        scene: SceneType,
        linesAdded: Int,
        linesDeleted: Int,
        model: String? = null
    ) {
        val data = """
        {
          ${groupIdField()}
          "ide": "$ide",
          "scene": "$scene",
          "lines_added": $linesAdded,
          "lines_deleted": $linesDeleted,
          "model": "$model"
        }
        """.trimIndent()
        postBatchRequest(EventType.ai_code_adopt_diff, data)
    }

    fun recordAICodeGenerateDiffEvent(
        scene: SceneType,
        linesAdded: Int,
        linesDeleted: Int,
        model: String? = null
    ) {
        val data = """
        {
          ${groupIdField()}
          "ide": "$ide",
          "scene": "$scene",
          "lines_added": $linesAdded,
          "lines_deleted": $linesDeleted,
          "model": "$model"
        }
        """.trimIndent()
        postBatchRequest(EventType.ai_code_generate_diff, data)
    }

    fun recordAIGenerateRejectEvent(scene: SceneType, model: String? = null) {
        val data = """
        {
          ${groupIdField()}
          "ide": "$ide",
          "scene": "$scene",
          "model": "$model"
        }
        """.trimIndent()
        postBatchRequest(EventType.ai_generate_reject, data)
    }

    /**
     * toString gives the lowercase "scene" values used in payloads. fromValue ignores case, so
     * "LOOM" or "Loom" gives LOOM and any other text gives null.
     */
    enum class SceneType {
        LOOM, INLINE, COMPLETION;

        override fun toString(): String = when (this) {
            LOOM -> "loom"
            INLINE -> "inline"
            COMPLETION -> "completion"
        }

        companion object {
            fun fromValue(value: String): SceneType? = when (value.lowercase()) {
                "loom" -> LOOM
                "inline" -> INLINE
                "completion" -> COMPLETION
                else -> null
            }
        }
    }

    /**
     * Flushes the human-typed character count as a COMPLETION-scene event with 0 AI-generated
     * characters, tagged with the current code model.
     */
    fun recordTotalBytesChanged() {
        recordAICodeGenerationEvent(SceneType.COMPLETION, 0, ModelsConfiguration.getInstance().currentCodeModel)
    }

    /**
     * Discards events not yet flushed; a running flush loop keeps going and sends whatever is
     * queued later.
     */
    fun clearEvent() {
        eventQueue.clear();
    }

    private val groupIdFetchInFlight = AtomicBoolean(false)
    private val lastGroupIdFetchAt = AtomicLong(0L)
    private const val GROUP_ID_FETCH_COOLDOWN_MS = 30_000L
}
