package cn.lordario.kilo.jetbrains.services

import cn.lordario.kilo.jetbrains.common.Logger

/**
 * Usage tracking as the features see it. Events the track client has a record for are handed on
 * to [CoderiderTrackClient], which queues them and posts them in batches; the others are logged.
 */
object TrackService {
    private val logger = Logger.getInstance("TrackService")

    /**
     * Hears every event the track client records while the dashboard is open. The client has
     * already queued it for the server, so it is only logged here.
     */
    fun track(eventType: CoderiderTrackClient.EventType, data: String) {
        logger.debug("track $eventType: $data")
    }

    /**
     * After a login: the user counts as active.
     */
    fun activate() {
        CoderiderTrackClient.recordActiveUser()
    }

    /**
     * Called by the track timer with the seconds since its last tick.
     */
    fun usePluginRecord(seconds: Int) {
        CoderiderTrackClient.recordUsageDuration(seconds)
    }

    /**
     * The chat window was closed after [durationMs]; the time in use is already counted by the
     * timer.
     */
    fun pageLeave(durationMs: Long) {
        logger.debug("page left after $durationMs ms")
    }

    /**
     * Time to the first token of a chat answer; nowMs is when it came.
     */
    fun TTFT(model: String, ttftMs: Long, nowMs: Long) {
        CoderiderTrackClient.recordChatTTFT(ttftMs, model)
    }

    /**
     * Callers name the type commandType or command; an event without a type is dropped.
     */
    fun commandUsage(
        model: String? = null,
        commandType: CoderiderTrackClient.CommandType? = null,
        command: CoderiderTrackClient.CommandType? = null,
    ) {
        val type = commandType ?: command ?: return
        CoderiderTrackClient.recordCommandUsage(type, model)
    }

    /**
     * What the user did with a code block of an answer (copy, diff, insertToCursor, ...).
     */
    fun codeBlockCommandUsage(modelName: String, commandType: String, action: String) {
        logger.debug("code block $action of a $commandType answer by $modelName")
    }

    /**
     * What the user did with a whole answer (copy, chatRegenerate).
     */
    fun chatFeedback(model: String, commandType: String, action: String) {
        logger.debug("feedback $action on a $commandType answer by $model")
    }
}
