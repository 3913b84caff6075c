package cn.lordario.kilo.jetbrains.actions

import cn.lordario.kilo.jetbrains.services.context.getLanguageFromPath
import com.intellij.openapi.project.Project
import java.io.File

/** Languages of markup, styles and data, which getLanguageFromPath knows but which are no code. */
private val NOT_CODE = setOf("HTML", "CSS", "SCSS", "Less", "JSON", "XML", "YAML", "TOML", "Markdown")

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
        .forEach { file -> getLanguageFromPath(file.name)?.takeIf { it !in NOT_CODE }?.let { counts.merge(it, 1, Int::plus) } }
    return counts.maxByOrNull { it.value }?.key
}
