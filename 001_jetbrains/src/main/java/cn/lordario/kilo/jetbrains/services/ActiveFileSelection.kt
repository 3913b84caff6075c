/*
 * Immutable value pairing a file's paths and text with a line range.
 */
package cn.lordario.kilo.jetbrains.services

data class ActiveFileSelection(
    val startLine: Int,
    val endLine: Int,
    val path: String,
    val content: String,
    val relativePath: String
)
