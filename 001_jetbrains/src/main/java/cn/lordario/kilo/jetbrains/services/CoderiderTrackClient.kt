/*
 * Collects usage and AI-assist metrics from the IDE as JSON strings and ships them in batches to a
 * metrics server. Each record method builds a payload and hands it to postBatchRequest. That
 * method queues the payload for the batch loop and also forwards it to TrackService when the
 * dashboard is open. The first enqueue starts a coroutine that checks the queue every 10 seconds
 * and calls flushEvents. flushEvents drains the queue and POSTs all events in one authenticated
 * request.
 */
package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.autocomplete.totalBytesChanged
import cn.lordario.kilo.jetbrains.client.coderiderAuthToken
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.constants.logger
import cn.lordario.kilo.jetbrains.utils.generateOkHttpClientBuilder

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.intellij.openapi.application.ApplicationInfo

import java.awt.event.ActionListener
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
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
     * Built on first use, so the HTTP client is not created until the first batch or request is
     * actually sent.
     */
    internal val client: OkHttpClient by lazy {
        generateOkHttpClientBuilder().build()
    }
    private val ideName = ApplicationInfo.getInstance().fullApplicationName
    /**
     * The IDE label is "android" whenever the full application name contains "android" in any
     * letter case; every other product reports "jetbrain".
     */
    private val ide =if(ideName.lowercase().contains("android")) "android" else "jetbrain"

    /**
     * Shared by the flush loop and by every network send; the IO dispatcher lets the blocking
     * OkHttp execute calls run off the UI thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * A non-null value marks the timer as started; startTrackTimer uses it to avoid starting a
     * second timer.
     */
    var trackTimer: Timer? = null


    /**
     * A queue of at least this many events triggers a flush on the next 10-second tick.
     */
    private const val MAX_BATCH_SIZE = 10
    /**
     * Even a short queue is flushed once this much time has passed since lastFlushTime.
     */
    private const val MAX_WAIT_TIME_MS = 60_000L
    // 批量事件队列和定时任务
    internal val eventQueue = ConcurrentLinkedQueue<Pair<EventType, String>>()
    /**
     * Starts at object initialization, so the first tick can already count as overdue if the
     * object was loaded more than a minute before the first event.
     */
    internal val lastFlushTime = AtomicLong(System.currentTimeMillis())
    /**
     * Only read and assigned inside the synchronized enqueueEvent, so two concurrent first events
     * cannot start two loops.
     */
    private var flushJob: Job? = null
    /**
     * A second IO scope, used only by launchInIOScope.
     */
    val ioCoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Adds the event and makes sure the periodic flush loop is running; the loop is started lazily
     * by the first event rather than at load time.
     */
    @Synchronized
    private fun enqueueEvent(eventType: EventType, data: String) {
        eventQueue.add(Pair(eventType, data))

        // 检查是否需要启动定时任务
        if (flushJob?.isActive != true) {
            // The loop never exits by itself, so once started the job stays active and later calls
            // only append to the queue.
            flushJob = coroutineScope.launch {
                while (true) {
                    delay(10_000) // 每10秒检查一次
                    val now = System.currentTimeMillis()
                    // Example: with 12 queued events the next tick flushes at once. With 3 events
                    // and 65 seconds since the last flush it also flushes. So an event waits at
                    // most about 70 seconds.
                    val shouldFlush = eventQueue.size >= MAX_BATCH_SIZE ||
                            (now - lastFlushTime.get()) >= MAX_WAIT_TIME_MS

                    if (shouldFlush) {
                        flushEvents()
                        // Reset after every flush attempt, including ones that sent nothing or
                        // were dropped by the gates in flushEvents.
                        lastFlushTime.set(System.currentTimeMillis())
                    }
                }
            }
        }
    }



    /**
     * Empties the queue first and only then checks configuration, token and host. Events already
     * polled are discarded whenever any of those checks returns early.
     */
    internal fun flushEvents() {

        val eventsToSend = mutableListOf<Map<String, Any>>()

        // 取出所有事件
        while (true) {
            // poll returns null once the queue is empty, which ends the drain loop.
            val (eventType, data) = eventQueue.poll() ?: break
            // Payloads are built by string templates without escaping, so a value containing a
            // quote makes the text unparseable; such an event is logged and skipped rather than
            // failing the batch.
            val jsonData: JsonElement = try {
                JsonParser.parseString(data)
            } catch (e: Exception) {
                e.printStackTrace()
                logger.info("Invalid JSON event data: $data")
                continue
            }
            eventsToSend.add(mapOf(
                "event_type" to eventType.name,
                "data" to jsonData
            ))
        }
        // Nothing valid was queued, so no request is made and no config is read.
        if (eventsToSend.isEmpty())
            return




        // Reading the configuration service can throw, for example when it is unavailable; the
        // batch is then abandoned.
        val cockpitConfig = try {
            CockpitConfiguration.getInstance().state
        }catch (e:Exception){
            logger.warn("Failed to flushEvents",e)
            return
        }
        // Closed dashboard, missing token or empty host each return silently, so the drained
        // events are not sent.
        if (!cockpitConfig.dashboardOpen) return
        
        // 检查token是否存在
        val token = coderiderAuthToken ?: return



        val baseUrl = cockpitConfig.coderiderServerHost

        if (baseUrl.isEmpty()) return


        // 构建批量请求
        val url = "${baseUrl}/api/v1/metrics/batch-events"
        // Produces {"events":[{"event_type":"chat_ttft","data":{...}}]}; data holds the parsed
        // JSON tree, not the raw string.
        val requestBodyJson = Gson().toJson(mapOf("events" to eventsToSend))
        val requestBody = requestBodyJson.toRequestBody(
            "application/json".toMediaTypeOrNull())

        // OkHttp's builder rejects a malformed URL, such as a host without a scheme, with
        // IllegalArgumentException.
        val request = try {
            Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $token")
                .build()
        } catch (e: IllegalArgumentException) {
            logger.warn("Invalid batch request url: $url", e)
            return
        }

        // 异步发送请求
        coroutineScope.launch {
            try {
                // use closes the response body. A non-2xx status is only logged and the events are
                // not re-queued or retried.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        logger.info("Batch request failed with code: ${response.code}")
                    }
                }
            } catch (e: IOException) {
                logger.warn("Network error during batch upload", e)
            }
        }
    }


    /**
     * Every record method goes through here: the event goes to the batch queue and, in parallel,
     * to TrackService.
     */
    private fun postBatchRequest( eventType: EventType, data: String){

        enqueueEvent(eventType, data)
        postTrackService(eventType, data)
    }

    /**
     * Unlike flushEvents, this reads the configuration without a try, so an exception from
     * getInstance reaches the caller of the record method.
     */
    private fun postTrackService( eventType: EventType, data: String){
        val cockpitConfig = CockpitConfiguration.getInstance().state
        if (cockpitConfig.dashboardOpen) {
            TrackService.track(eventType, data)
        }
    }











    private fun postRequest(endpoint: String, jsonBody: String = "") {
        val cockpitConfig = CockpitConfiguration.getInstance().state
        if (cockpitConfig.dashboardOpen) {
            val requestBody = jsonBody.toRequestBody("application/json".toMediaTypeOrNull())

            // 检查token是否存在
            val token = coderiderAuthToken ?: return
            
            val BASE_URL = "${cockpitConfig.coderiderServerHost}/api/v1/metrics"
            val request = Request.Builder()
                .url("$BASE_URL/$endpoint")
                .post(requestBody)
                .addHeader("accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $token")
                .build()


            if(cockpitConfig.coderiderServerHost.isNotEmpty()){
                coroutineScope.launch {
                    try {
                        client.newCall(request).execute().use { response ->
                            if (!response.isSuccessful) {
                                logger.info("Request to $endpoint failed with code: ${response.code}")
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }



        }
    }

    /**
     * Without a configured userId nothing is recorded.
     */
    fun recordActiveUser() {
        val userId = CockpitConfiguration.getInstance().state.userId ?: return
        val data = """
    {
      "user_id": "$userId",
      "ide": "${ide}"
    }
    """.trimIndent()
        postBatchRequest(EventType.active_user,  data)
    }

    /**
     * Lets non-suspending callers, such as the Swing timer listener, start suspend work on the IO
     * dispatcher.
     */
    fun launchInIOScope(block: suspend CoroutineScope.() -> Unit) {
        ioCoroutineScope.launch { block() }
    }



    /**
     * Idempotent. After the first call, later calls return immediately because trackTimer is
     * already set.
     */
    fun startTrackTimer() {
        if(trackTimer!=null){
            return
        }
         val interval = 60000 // 毫秒，每分钟执行一次
        // 60000 ms gives 60, the number of seconds credited by each tick.
        val interInSeconds = interval/1000
        // Swing timers fire on the event dispatch thread, so the work is moved to the IO scope to
        // keep the UI responsive.
        val taskPerformer = ActionListener {
            launchInIOScope {
                TrackService.usePluginRecord(interInSeconds)
            }
        }

        // A Swing Timer repeats by default, so this fires every minute until stopped.
        trackTimer = Timer(interval, taskPerformer).apply {
            start()
        }

    }


    /**
     * The timestamp is taken when the event is recorded, not when it is flushed, so it stays
     * accurate despite batching delays.
     */
    fun recordUsageDuration(durationSeconds: Int) {
        val timestamp = System.currentTimeMillis()
        val userId = CockpitConfiguration.getInstance().state.userId ?: return
        val data = """
    {
      "user_id": "$userId",
      "duration_seconds": $durationSeconds,
      "ide": "${ide}",
      "timestamp": $timestamp
    }
    """.trimIndent()
        postBatchRequest(EventType.usage_duration,  data)
    }


    /**
     * Constant names use underscores; the server format uses hyphens, converted by the companion
     * helpers.
     */
    enum class CommandType {
        completion,
        chat,
        rag,
        explain_code,
        document_code,
        generate_docstrings,
        edit_code,
        generate_test,
        smell_code,
        on_boarding,

        mr_summary,

        issue_summary,

        commit_message,

        codereview,


        file_codereview,


        loom_execution,
        codereview_agent;

        companion object {
            // 从字符串转换为枚举的安全方法
            fun toEnum(value: String): CommandType? {
                return try {
                    // "explain-code" becomes "explain_code" and maps to explain_code. An unknown
                    // name makes valueOf throw, which is turned into null.
                    CommandType.valueOf(value.replace("-","_"))
                } catch (e: IllegalArgumentException) {
                    null
                }
            }

            // 枚举转为字符串
            fun toStringValue(value: CommandType): String? {
                return try {
                    // explain_code becomes "explain-code".
                    value.toString().replace("_","-")
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }
    }

    /**
     * The constant's name is sent verbatim as event_type, so renaming a constant changes the wire
     * value.
     */
    enum class EventType {
        active_user,
        usage_duration,
        command_usage,
        code_completion_adopted,
        code_completion_suggested,
        chat_ttft,
        token_usage,
        loom_completed,
        review_generate,
        review_apply,
        review_feedback,
        ai_code_suggestion_display,
        ai_code_suggestion_adopt,
        ai_code_adopt_diff,
        ai_code_generate_diff,
        ai_generate_reject,
        ai_code_generation

    }

    enum class SceneType {
        LOOM,
        INLINE,
        COMPLETION;

        /**
         * The lowercase form is what the record methods embed in their "scene" field.
         */
        override fun toString(): String {
            return when (this) {
                LOOM -> "loom"
                INLINE -> "inline"
                COMPLETION -> "completion"
            }
        }

        companion object {
            fun fromValue(value: String): SceneType? {
                // Matching ignores case, so "LOOM" and "loom" both give LOOM; any other text gives
                // null.
                return when (value.lowercase()) {
                    "loom" -> LOOM
                    "inline" -> INLINE
                    "completion" -> COMPLETION
                    else -> null
                }
            }
        }
    }

    /**
     * A null model is written inside quotes, so the server receives the string "null" rather than
     * JSON null.
     */
    fun recordCommandUsage(command: CommandType,model:String?) {
        val data = """
    {
      "command": "${CommandType.toStringValue(command)}",
      "model": "$model"
    }
    """.trimIndent()
        postBatchRequest(EventType.command_usage,  data)
    }

    fun recordCodeCompletionSuggested(model:String?,lines: Int?) {

        // A null line count is emitted unquoted, so suggest_lines becomes JSON null.
        val data = """
    {
      "ide": "$ide",
      "model": "$model",
      "suggest_lines": $lines
    }
    """.trimIndent()
        postBatchRequest(EventType.code_completion_suggested, data)
    }



    /**
     * human_chars is always sent as 0 here; user typing is reported separately through
     * recordAICodeGenerationEvent.
     */
    fun recordCodeCompletionAdopted(lines: Int? = 0, model: String, language:String? = "unknown", adoptedChars: Int? = 0) {

        val data = """
    {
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


    /**
     * The time to first token in milliseconds is passed through unchanged with the model name.
     */
    fun recordChatTTFT(ttftTimeMs: Long,model: String?) {
        val data = """
    {
      "ttft_time_ms": $ttftTimeMs,
      "model": "$model"
    }
    """.trimIndent()
        postBatchRequest(EventType.chat_ttft, data)
    }


    /**
     * Null token counts become JSON null, while a null model becomes the string "null".
     */
    fun recordTotalTokenUsage(inputTokens: Int?, outputTokens: Int?,model: String? ) {
        val data = """
    {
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
      "ide": "$ide"
    }
    """.trimIndent()
        postBatchRequest(EventType.loom_completed, data)
    }

    /**
     * Pairs the AI character count with the user characters counted in totalBytesChanged since the
     * previous report.
     */
    fun recordAICodeGenerationEvent(scene:SceneType,aiGeneratedChars:Long,model: String? = null) {
        logger.info("documentChanged: totalBytesChanged accept: $totalBytesChanged")
        // getAndSet reads and zeroes the counter in one step, so each typed character is reported
        // once. Example: a count of 120 is sent as user_input_chars 120, and the counter restarts
        // at 0.
        val humanChars = totalBytesChanged.getAndSet(0)
        val data = """
        {
          "ide": "$ide",
          "scene": "${scene}",
          "ai_generated_chars": $aiGeneratedChars,
          "user_input_chars": $humanChars,
          "model": "$model"
        }
    """.trimIndent()
        postBatchRequest( EventType.ai_code_generation, data)
    }
    // 应用内代码区域展示行数
    fun recordAICodeSuggestionDisplayEvent(scene:SceneType,displayLineCount: Int,model: String? = null) {
        val data = """
        {
          "ide": "$ide",
          "scene": "${scene}",
          "display_line_count": $displayLineCount,
          "model": "$model"
        }
    """.trimIndent()
        postBatchRequest(EventType.ai_code_suggestion_display,data)
    }

    // 代码采纳结果
    fun recordAICodeSuggestionAdoptEvent(scene:SceneType, adoptedCount: Int, adoptedLineCount: Int,model: String? =null) {
        val data = """
        {
          "ide": "$ide",
          "scene": "${scene}",
          "adopted_count": $adoptedCount,
          "adopted_line_count": $adoptedLineCount,
          "model": "$model"
        }
    """.trimIndent()
        postBatchRequest(EventType.ai_code_suggestion_adopt, data)
    }

    // 代码采纳行数
    fun recordAICodeAdoptDiffEvent(scene:SceneType, linesAdded: Int, linesDeleted: Int,model: String? = null) {
        val data = """
        {
          "ide": "$ide",
          "scene": "${scene}",
          "lines_added": $linesAdded,
          "lines_deleted": $linesDeleted,
          "model": "$model"
        }
    """.trimIndent()
        postBatchRequest(EventType.ai_code_adopt_diff, data)
    }

    // 代码生成变化行数
    fun recordAICodeGenerateDiffEvent(scene:SceneType, linesAdded: Int, linesDeleted: Int,model: String? = null) {
        val data = """
        {
          "ide": "$ide",
          "scene": "${scene}",
          "lines_added": $linesAdded,
          "lines_deleted": $linesDeleted,
          "model": "$model"
        }
    """.trimIndent()
        postBatchRequest(EventType.ai_code_generate_diff, data)
    }

    // 取消代码生成事件
    fun recordAIGenerateRejectEvent(scene:SceneType, model: String? = null) {
        val data = """
        {
          "ide": "$ide",
          "scene": "${scene}",
          "model": "$model"
        }
    """.trimIndent()
        postBatchRequest( EventType.ai_generate_reject,data)
    }


    // 以补全场景上报累计的用户输入字符数
    fun recordTotalBytesChanged(){
        // Sends 0 AI characters, so this event carries only the accumulated user input under the
        // completion scene.
        recordAICodeGenerationEvent(SceneType.COMPLETION, 0, ModelsConfiguration.getInstance().getCurrentCodeModel())
    }

    /**
     * Drops queued events without sending them; it does not stop the flush loop.
     */
    fun clearEvent() {
        eventQueue.clear()
    }
}
