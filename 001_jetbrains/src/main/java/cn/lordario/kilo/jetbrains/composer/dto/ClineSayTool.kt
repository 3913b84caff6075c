/*
 * Tool message: a required tool name, with every other field optional and null by default.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class ClineSayTool(
    val tool: String,
    val path: String? = null,
    val diff: String? = null,
    val content: String? = null,
    val regex: String? = null,
    val filePattern: String? = null,
    val isOutsideWorkspace: Boolean? = null,
    val isProtected: Boolean? = null,
)
