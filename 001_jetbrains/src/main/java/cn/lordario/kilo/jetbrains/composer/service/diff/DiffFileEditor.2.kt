package cn.lordario.kilo.jetbrains.composer.service.diff

/**
 * Set of file type names; lookups are exact, case-sensitive string matches.
 */
val fileTypeBlackList = setOf("Markdown")
