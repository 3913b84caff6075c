/*
 * Maps a file path to a language name through a fixed extension table; FileIndexer uses it and
 * falls back to the IDE file type on null.
 */
package cn.lordario.kilo.jetbrains.services.context

/**
 * Keys are lowercase extensions without the dot; several share one name, e.g. "kt" and "kts".
 */
private val LANGUAGES_BY_EXTENSION = mapOf(
    "kt" to "Kotlin", "kts" to "Kotlin", "java" to "Java", "groovy" to "Groovy", "scala" to "Scala",
    "py" to "Python", "js" to "JavaScript", "jsx" to "JavaScript", "mjs" to "JavaScript",
    "ts" to "TypeScript", "tsx" to "TypeScript", "vue" to "Vue", "go" to "Go", "rs" to "Rust",
    "c" to "C", "h" to "C", "cpp" to "C++", "cc" to "C++", "cxx" to "C++", "hpp" to "C++",
    "cs" to "C#", "rb" to "Ruby", "php" to "PHP", "swift" to "Swift", "m" to "Objective-C",
    "dart" to "Dart", "lua" to "Lua", "r" to "R", "sh" to "Shell", "bash" to "Shell", "ps1" to "PowerShell",
    "sql" to "SQL", "html" to "HTML", "htm" to "HTML", "css" to "CSS", "scss" to "SCSS", "less" to "Less",
    "json" to "JSON", "xml" to "XML", "yaml" to "YAML", "yml" to "YAML", "toml" to "TOML", "md" to "Markdown",
)

/**
 * The programming language of a file, from its extension (case-insensitive), e.g. "src/A.kt"
 * gives "Kotlin"; null for an unknown or missing extension.
 */
fun getLanguageFromPath(path: String): String? {
    // Both separators are stripped, so "C:\src\a.Py" gives "a.Py".
    val name = path.substringAfterLast('/').substringAfterLast('\\')
    // Without this, a dotless name like "go" would be looked up whole and give Go.
    if (!name.contains('.')) return null
    // Only the last extension counts: "a.test.TS" gives "ts", TypeScript.
    return LANGUAGES_BY_EXTENSION[name.substringAfterLast('.').lowercase()]
}
