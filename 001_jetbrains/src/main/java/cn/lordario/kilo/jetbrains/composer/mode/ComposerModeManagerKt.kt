package cn.lordario.kilo.jetbrains.composer.mode

import com.intellij.openapi.application.PathManager

import java.nio.file.Path
import java.nio.file.Paths

const val CODERIDER_MODES_FILE_NAME = ".coderidermodes"

const val GLOBAL_MODES_SETTINGS_FILE_NAME = "custom_modes.yaml"

const val CR_KILO_PATH = ".crkilo"

const val CR_KILO_MODES_FILE_NAME = ".crkilomodes"

const val DEFAULT_MODE_SLUG = "code"

/**
 * Get the global composer directory path, ensuring it exists
 */
fun getGlobalComposerDirectory(): Path {
    // Created on every call; a failed mkdirs is ignored and the path is still returned.
    val globalCrKiloDirectory = Paths.get(PathManager.getConfigPath(), "coderider-composer")
    globalCrKiloDirectory.toFile().mkdirs()
    return globalCrKiloDirectory
}

/**
 * Get the project-specific composer directory for a given directory, ensuring it exists
 */
fun getProjectComposerDirectoryForCwd(cwd: String): Path {
    // Creates the directory under cwd as a side effect of the lookup.
    val crKiloDirectory = Paths.get(cwd, CR_KILO_PATH)
    crKiloDirectory.toFile().mkdirs()
    return crKiloDirectory
}

/**
 * Global directory first, then project; both are created if missing.
 */
fun getComposerDirectoriesForCwd(cwd: String): List<Path> {
    return listOf<Path>(
        getGlobalComposerDirectory(),
        getProjectComposerDirectoryForCwd(cwd)
    )
}
