/*
 * Holds one command's name, content, source, file path, and an optional description and hint.
 */
package cn.lordario.kilo.jetbrains.composer.tools.interaction

data class Command(
    var name: String,
    var content: String,
    var source: String = "built-in",
    var filePath: String,
    var description: String? = null,
    var argumentHint: String? = null,
)
