package cn.lordario.kilo.jetbrains.composer.service

/**
 * Represents a change to a single file.
 */
data class FileDiff(
    val relativePath: String,
    val absolutePath: String,  // Full filesystem path
    val before: String,
    val after: String
)
