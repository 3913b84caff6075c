/*
 * A rule file's relative path paired with its text content, both nullable.
 */
package cn.lordario.kilo.jetbrains.composer.mode

data class RuleFile(
    var relativePath: String? = null, var content: String? = null
)
