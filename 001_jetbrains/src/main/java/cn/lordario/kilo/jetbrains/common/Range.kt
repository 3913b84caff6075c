package cn.lordario.kilo.jetbrains.common

/**
 * A document range given by start and end offsets.
 */
data class Range(
    var start: Int,
    var end: Int,
)
