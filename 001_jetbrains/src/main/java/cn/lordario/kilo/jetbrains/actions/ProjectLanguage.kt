package cn.lordario.kilo.jetbrains.actions

import com.intellij.openapi.project.Project
import java.io.File

/** Languages by file extension. */
private val LANGUAGES = mapOf(
    "kt" to "Kotlin", "kts" to "Kotlin", "java" to "Java", "scala" to "Scala", "groovy" to "Groovy",
    "py" to "Python", "js" to "JavaScript", "jsx" to "JavaScript", "mjs" to "JavaScript",
    "ts" to "TypeScript", "tsx" to "TypeScript", "go" to "Go", "rs" to "Rust", "c" to "C",
    "h" to "C", "cpp" to "C++", "cc" to "C++", "hpp" to "C++", "cs" to "C#", "rb" to "Ruby",
    "php" to "PHP", "swift" to "Swift", "m" to "Objective-C", "dart" to "Dart", "lua" to "Lua",
    "sh" to "Shell", "vue" to "Vue", "sql" to "SQL",
)

/** Folders of tools and build output, not of the project's own code. */
private val SKIPPED_DIRS = setOf("node_modules", "build", "target", "out", "dist", "vendor", "venv", "__pycache__")

private const val MAX_FILES = 5000

/**
 * The programming language most of the project's source files are written in (by file
 * extension, hidden and build folders left out); null when there is none.
 */
fun Project.getProjectLanguage(): String? {
    val root = basePath?.let { File(it) }?.takeIf { it.isDirectory } ?: return null
    val counts = HashMap<String, Int>()
    root.walkTopDown()
        .onEnter { it == root || (!it.name.startsWith(".") && it.name !in SKIPPED_DIRS) }
        .filter { it.isFile }
        .take(MAX_FILES)
        .forEach { file -> LANGUAGES[file.extension.lowercase()]?.let { counts.merge(it, 1, Int::plus) } }
    return counts.maxByOrNull { it.value }?.key
}
