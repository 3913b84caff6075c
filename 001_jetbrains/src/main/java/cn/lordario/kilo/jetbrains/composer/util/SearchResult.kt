/*
 * Holds one text match found in a file, with its position and surrounding lines.
 */
package cn.lordario.kilo.jetbrains.composer.util

data class SearchResult(
    val filePath: String,
    val lineNumber: Int,
    val column: Int,
    val match: String,
    val beforeContext: List<String>,
    val afterContext: List<String>
)
