package cn.lordario.kilo.jetbrains.composer.mcp

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part of the McpHub class: the paths of the global and project MCP settings files,
// and the loading and merging of the MCP server entries from them.
// Members used here but declared in other parts of the class:
//   private val MAX_PER_SCOPE: Int
//   private val PROJECT_SETTINGS_FILE_NAME: String
//   val GLOBAL_SETTINGS_FILE_NAME: String
//   private suspend fun loadEffectiveMcpSettingsReadKeysInOrder(path: Path?): List<String>
//   private fun writeDefaultGlobalSettings(path: Path)
//   private fun writeDefaultProjectSettings(path: Path)
//   private fun readJsonText(path: Path): String
@Service(Service.Level.PROJECT)
class McpHub(
    private val project: Project,
) : Disposable {

    /**
     * Returns the global settings file path and ensures its parent directory exists.
     */
    fun getSettingsFile(): Path {
        val dir = Paths.get(PathManager.getConfigPath(), "coderider-composer")
        dir.toFile().mkdirs()
        return dir.resolve(GLOBAL_SETTINGS_FILE_NAME)
    }
    
    /**
     * Initializes global settings when needed and returns the global file path.
     */
    suspend fun getMcpSettingsFilePath(): String {
        val file = getSettingsFile()
        if (Files.notExists(file)) {
            withContext(Dispatchers.IO) { writeDefaultGlobalSettings(file) }
        }
        return file.toString()
    }

    /**
     * Returns project-level MCP settings file path: <project>/.coderider/<fileName>.
     */
    fun getProjectSettingsFile(): Path {
        // Throws IllegalStateException when the project has no base path.
        val basePath = project.basePath
            ?: error("Project basePath is null; cannot resolve .coderider/$PROJECT_SETTINGS_FILE_NAME")
        val dir = Paths.get(basePath, ".coderider")
        Files.createDirectories(dir)
        return dir.resolve(PROJECT_SETTINGS_FILE_NAME)
    }

    /**
     * Returns project MCP settings file path unless it is known not to exist.
     */
    suspend fun getProjectMcpSettingsFilePath(): String? {
        val file = getProjectSettingsFile()
        return if (Files.notExists(file)) null else file.toString()
    }

    /**
     * Ensures project MCP settings file exists and returns its path.
     */
    suspend fun createProjectMcpSettingsFile(): String {
        val file = getProjectSettingsFile()
        if (Files.notExists(file)) {
            withContext(Dispatchers.IO) { writeDefaultProjectSettings(file) }
        }
        return file.toString()
    }

    /**
     * Loads JSON from disk, or returns an object with an empty "mcpServers" entry if that fails.
     */
    suspend fun loadJsonOrEmpty(path: Path): JsonObject = runCatching {
        JsonParser.parseString(withContext(Dispatchers.IO) { readJsonText(path) }).asJsonObject
    }.getOrElse { JsonObject().apply { add("mcpServers", JsonObject()) } }

    private suspend fun loadEffectiveMcpSettings(): Map<String, JsonObject> {
        // Ensure global file exists; project file may be absent.
        getMcpSettingsFilePath()
        val localAbsolutePath = getProjectMcpSettingsFilePath()
        val hasLocal = localAbsolutePath != null
        val globalRoot = loadJsonOrEmpty(getSettingsFile()).let { root ->
            if (!root.has("mcpServers")) root.add("mcpServers", JsonObject())
            root
        }
        val localRoot = if (hasLocal) {
            loadJsonOrEmpty(getProjectSettingsFile()).let { root ->
                if (!root.has("mcpServers")) root.add("mcpServers", JsonObject())
                root
            }
        } else {
            null
        }

        val gServers = globalRoot.getAsJsonObject("mcpServers")
        val lServers = localRoot?.getAsJsonObject("mcpServers")

        // Global entries come first; project entries with the same name replace them.
        val globalOrdered = loadEffectiveMcpSettingsReadKeysInOrder(getSettingsFile())
        val localOrderedRaw = loadEffectiveMcpSettingsReadKeysInOrder(
            if (hasLocal) getProjectSettingsFile() else null
        )
        val localOrdered = localOrderedRaw

        // Each scope is capped on its own, by file order: with MAX_PER_SCOPE = 3, names [a, b, c,
        // d] keep a, b and c. A project entry beyond the cap never overrides a global one.
        val globalSelected = globalOrdered.take(MAX_PER_SCOPE).toSet()
        val localSelected = localOrdered.take(MAX_PER_SCOPE).toSet()

        val result = linkedMapOf<String, JsonObject>()
        // Walking the ordered names rather than gServers makes the result follow file order. A
        // name with no matching entry in "mcpServers" is skipped.
        globalOrdered.forEach { name ->
            if (name in globalSelected && gServers.has(name)) {
                // The "scope" tag is written to a copy, leaving the parsed tree unchanged.
                result[name] = gServers.getAsJsonObject(name).deepCopy().also { it.addProperty("scope", "global") }
            }
        }
        if (hasLocal && lServers != null) {
            localOrdered.forEach { name ->
                if (name in localSelected && lServers.has(name)) {
                    // Reassigning a name the global pass already added keeps its earlier position
                    // in the LinkedHashMap, so an overridden server stays in its global slot but
                    // carries the project entry and the "project" scope.
                    result[name] = lServers.getAsJsonObject(name).deepCopy().also { it.addProperty("scope", "project") }
                }
            }
        }
        return result
    }

}
