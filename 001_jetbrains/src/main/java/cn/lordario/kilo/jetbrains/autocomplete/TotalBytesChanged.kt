package cn.lordario.kilo.jetbrains.autocomplete

import java.util.concurrent.atomic.AtomicLong

/**
 * Characters the user typed since the last AI code generation event; the track client reads and
 * zeroes it in one step when it reports that event.
 */
val totalBytesChanged = AtomicLong(0)
