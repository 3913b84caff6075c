package cn.lordario.kilo.jetbrains.services

/**
 * Receives one streamed model answer from a ChatClient, on a network thread. onChange comes
 * first, any number of times, always with the whole text so far; then exactly one of onComplete,
 * onError or onSensitive ends the answer. reasonText is set only while reasoning arrives.
 */
interface GenerationCallbacks {
    fun onChange(text: String, reasonText: String?) {}

    /**
     * text is the whole answer; it may be null or blank, and callers then keep the last onChange
     * text.
     */
    fun onComplete(text: String?, reasonText: String?) {}

    /**
     * text is the answer received before the failure. A cancelled request ends here with a
     * StreamResetException whose message contains "CANCEL".
     */
    fun onError(text: String?, error: Throwable) {}

    /**
     * The model's server flagged the content; the answer is dropped.
     */
    fun onSensitive() {}

    /**
     * Token usage as the server reports it, before the answer ends.
     */
    fun metric(inputTokens: Long?, outputTokens: Long?) {}
}
