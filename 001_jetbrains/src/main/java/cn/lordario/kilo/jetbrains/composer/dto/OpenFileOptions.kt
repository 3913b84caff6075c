package cn.lordario.kilo.jetbrains.composer.dto

/**
 * Mutable and nullable: create starts false, while content and line start null.
 */
data class OpenFileOptions(
    var create: Boolean? = false, // Optional field with default value
    var content: String? = null, // Optional field with default value
    var line: Int? = null // Optional field with default value
)
