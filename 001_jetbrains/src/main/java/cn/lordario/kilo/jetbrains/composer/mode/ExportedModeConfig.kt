/*
 * Pairs an exported mode with its source and rule files.
 */
package cn.lordario.kilo.jetbrains.composer.mode

data class ExportedModeConfig(
    var mode: ComposerMode? = null,
    var source: String? = null,
    var rulesFiles: List<RuleFile>? = null,
)
