package cn.lordario.kilo.jetbrains.composer.prompts

import cn.lordario.kilo.jetbrains.common.getLocaleStr
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration

/**
 * Tells the model which paths the ignore rules keep it out of. [content] is the text of the rules
 * in force (defaults, .coderiderignore and .gitignore); [lockSymbol] is the mark that list_files
 * puts beside a blocked path. Blank rules give "", so no section is added.
 */
fun getClineIgnoreInstructions(content: String, lockSymbol: String): String {
    if (content.isBlank()) return ""
    return "# Ignored paths\n\n" +
        "(The rules below come from the project's .coderiderignore and .gitignore files and from the defaults. " +
        "Files and directories they match must not be accessed. In list_files results a $lockSymbol marks such a path; " +
        "reading one, e.g. with read_file, gives an error.)\n\n" +
        content.trim()
}

/**
 * The language the model answers in: the one chosen in the agent page, else the IDE's.
 */
fun getPreferredLanguageInstructions(): String {
    val language = ComposerConfiguration.getInstance().language?.takeIf { it.isNotBlank() } ?: getLocaleStr()
    return "Language Preference:\n" +
        "You should always speak and think in the \"$language\" language unless the user gives you instructions below to do otherwise."
}
