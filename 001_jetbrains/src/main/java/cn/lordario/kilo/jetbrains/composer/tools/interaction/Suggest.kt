package cn.lordario.kilo.jetbrains.composer.tools.interaction

import com.google.gson.JsonObject

/**
 * One suggested answer of a follow-up question; [mode] is the mode to switch to when it is picked.
 */
data class Suggest(
    val answer: String,
    val mode: String? = null,
) {
    /** The "mode" key is left out when no mode is given. */
    fun toJsonObject(): JsonObject = JsonObject().apply {
        addProperty("answer", answer)
        mode?.let { addProperty("mode", it) }
    }
}
