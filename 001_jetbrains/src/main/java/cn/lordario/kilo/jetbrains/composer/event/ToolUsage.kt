/*
 * Attempt and failure counters, kept as var so callers can update them in place.
 */
package cn.lordario.kilo.jetbrains.composer.event

data class ToolUsage(
    var attempts: Int,
    var failures: Int
)
