/*
 * Keeps one project's custom composer modes in two settings files, the global custom_modes.yaml
 * and the project's .crkilomodes, and merges them by slug so project entries replace global ones.
 * Reads go through getAllCustomModes, which caches the merged list until either file's
 * lastModified passes the cache timestamp. Each write rewrites one whole file as YAML and clears
 * the cache. A save listener sends the refreshed list to the webview. Marketplace install, import
 * and export convert YAML payloads to and from these files, and each mode's rule files live in a
 * rules-<slug> directory.
 */
package cn.lordario.kilo.jetbrains.composer.mode

import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import cn.lordario.kilo.jetbrains.composer.dto.ProviderState
import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceItem
import cn.lordario.kilo.jetbrains.utils.ioLaunchInScope
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.Constructor
import org.yaml.snakeyaml.introspector.PropertyUtils
import org.yaml.snakeyaml.nodes.Tag
import java.io.File
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.regex.Pattern

@Service(Service.Level.PROJECT)
class ComposerModeManager(private val project: Project) {
    /**
     * Runs the refresh jobs launched from the save listener on the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        // Registers the save listener as soon as the service is built, so edits saved in the
        // editor reach the webview with no further setup.
        ioLaunchInScope {
            watchModeSettingsFile()
        }
    }

    /**
     * Subscribes to document saves on the project message bus, and each call adds its own
     * subscription. A save of either settings file makes the modes be re-read and sent to the
     * webview as a state message.
     */
    suspend fun watchModeSettingsFile() {
        val connection = project.messageBus.connect()
        connection.subscribe(FileDocumentManagerListener.TOPIC, object : FileDocumentManagerListener {
            override fun beforeDocumentSaving(document: Document) {
                // Work is moved off the save callback. SupervisorJob keeps one failed refresh from
                // cancelling later ones. The refresh is queued to run after the save has completed.
                ApplicationManager.getApplication().invokeLater { scope.launch {
                    // Documents with no backing file are skipped.
                    val file = FileDocumentManager.getInstance().getFile(document) ?: return@launch
                    // Every path is converted to forward slashes before comparing, because
                    // file.path and the Path string can use different separators on Windows.
                    val path = FileUtil.toSystemIndependentName(file.path)
                    // Creates the global file with an empty list if it is missing.
                    val globalPath = FileUtil.toSystemIndependentName(getGlobalModeSettingFilePath())
                    // Null while .crkilomodes does not exist, so saves can then only match the
                    // global file.
                    val projectPath = getProjectModeSettingFilePath()?.let { FileUtil.toSystemIndependentName(it) }

                    if (path == globalPath || (projectPath != null && path == projectPath)) {
                        try {
                            val customModes = getAllCustomModes()
                            // The state message carries a ProviderState whose customModes field is
                            // set from the fresh list.
                            project.service<ComposerProvider>()
                                .postMessageToWebview(
                                    mapOf(
                                        "type" to "state",
                                        "state" to ProviderState(customModes = customModes)
                                    )
                                )
                        } catch (e: Exception) {
                            // A failed refresh is only printed; nothing is sent and the listener
                            // keeps working.
                            e.printStackTrace()
                        }

                    }
                } }
            }
        })
    }

    companion object {
        val logger = Logger.getInstance(ComposerModeManager::class.java)
    }

    /**
     * Lookup order is custom modes first (the project file wins over global), then built-in modes,
     * then the first default. For example, an unknown slug "xyz" returns DEFAULT_MODES[0], and a
     * custom mode that reuses a built-in slug hides that built-in mode.
     */
    fun getModeBySlugWithDefault(slug: String): ComposerMode {
        return getAllCustomModes().find { it.slug == slug }
            ?: ComposerMode.getBuildInModeBySlug(slug)
            ?: ComposerMode.DEFAULT_MODES[0]
    }

    /**
     * Same order as getModeBySlugWithDefault but without the last fallback, so it returns null
     * when no custom or built-in mode matches.
     */
    fun getModeBySlug(slug: String): ComposerMode? {
        return getAllCustomModes().find { it.slug == slug }
            ?: ComposerMode.getBuildInModeBySlug(slug)

    }

    /**
     * Searches only the merged custom modes, never the built-in ones.
     */
    fun getCustomModeBySlug(slug: String): ComposerMode? {
        return getAllCustomModes().find { it.slug == slug }
    }

    /**
     * Shared cache state, read and written under synchronized(this) in this class; both null means
     * there is no cache.
     */
    var cachedModes: ConcurrentList<ComposerMode>? = null
    var createAt: Long? = null

    /**
     * Throws IllegalStateException when the project has no base path, because the project file
     * path cannot be resolved.
     */
    fun getAllCustomModes(): List<ComposerMode> {
        val globalModeFilePath = getGlobalModeSettingFile()
        val projectModeFilePath = getProjectModeSettingFile()

        val globalModeFile = globalModeFilePath.toFile()
        val projectModeFile = projectModeFilePath.toFile()

        if (cacheIsValid(globalModeFile, projectModeFile)) {
            // Returns a copy of the list, but the ComposerMode objects are shared with the cache,
            // so changing their fields changes cached entries.
            return cachedModes?.toList() ?: emptyList()
        }

        // The time is taken before the files are read, so a file saved during the rebuild has a
        // lastModified later than createAt and forces the next rebuild.
        val rebuildStartedAt = System.currentTimeMillis()
        // A missing file, or one that cannot be parsed, adds nothing; a parse failure also shows
        // the user a notification.
        val globalModes = loadModeOrEmpty(globalModeFile)?.customModes ?: listOf()
        val projectModes = loadModeOrEmpty(projectModeFile)?.customModes ?: listOf()
        // Keyed by slug in insertion order. With global [a, b] and project [b, c], the result is
        // a, b (from the project), c, because replacing a key keeps the position of its first
        // insertion.
        val allCustomMode = LinkedHashMap<String, ComposerMode>()

        globalModes.forEach { mode ->
            val slug = mode.slug
            // Sets source regardless of what the file says. Later writes use this value to pick
            // the target file and the rules directory.
            mode.source = "global"
            allCustomMode[slug] = mode
        }

        // Process project-specific modes, overriding global modes with the same slug
        projectModes.forEach { mode ->
            val slug = mode.slug
            mode.source = "project"
            allCustomMode[slug] = mode
        }

        // Only publishing is synchronized, so two rebuilds can read the files at the same time and
        // the last one to publish wins.
        return synchronized(this) {
            val newCache = ContainerUtil.createConcurrentList<ComposerMode>()

            allCustomMode.forEach { newCache.add(it.value) }
            cachedModes = newCache
            createAt = rebuildStartedAt
            newCache
        }
    }

    /**
     * The cache holds only while its timestamp is at least each file's lastModified. A missing
     * file reports 0; it invalidates the cache only while modes loaded from it are still cached.
     * When both files are missing, every call rebuilds.
     */
    private fun cacheIsValid(globalModeFile: File, projectModeFile: File): Boolean {
        synchronized(this) {
            if (cachedModes == null || createAt == null) {
                return false
            }

            val createTime = createAt!!

            if (globalModeFile.lastModified() == 0L && projectModeFile.lastModified() == 0L) {
                return false
            }
            // A deleted file reports lastModified 0, which would pass the timestamp test below, so
            // cached modes from a deleted file must force a rebuild here.
            if ((!projectModeFile.exists() && cachedModes!!.any { it.source == "project" }) ||
                (!globalModeFile.exists() && cachedModes!!.any { it.source == "global" })) {
                return false
            }
            // For example, with createAt 1000 and the global file modified at 1200, this returns
            // false and the caller rebuilds.
            return createTime >= projectModeFile.lastModified() && createTime >= globalModeFile.lastModified()
        }
    }

    /**
     * Removes the first entry with this slug from the file that the cached mode came from,
     * rewrites the file and clears the cache. If the same slug is also in the other file, that
     * entry appears again afterwards; deleting a project copy of "b" brings back a global "b".
     */
    suspend fun deleteCustomMode(slug: String) {
        try {
            val customModes = getCustomModeBySlug(slug) ?: return

            val isProject = customModes.source == "project"
            val targetPath = if (!isProject) {
                getGlobalModeSettingFilePath()
            } else {
                // Creates an empty project file if it was removed after the cache was built.
                getProjectModeSettingFilePath() ?: createProjectModeSettingsFile()
            }
            val targetFile = File(targetPath)

            // A missing or unparsable file becomes an empty config, so the write below replaces it
            // with one holding an empty list.
            val config = loadModeOrEmpty(targetFile) ?: ComposerModes()

            val index = config.customModes.indexOfFirst { it.slug == slug }
            if (index != -1) {
                config.customModes.removeAt(index)
            }

            withContext(Dispatchers.IO) {
                // The text written is YAML from toYaml.
                val jsonStr = toYaml(config)
                Files.writeString(targetFile.toPath(), jsonStr, Charsets.UTF_8)
            }

            // Clearing the cache makes the next read rebuild even when the new lastModified does
            // not exceed createAt.
            synchronized(this) {
                this.cachedModes = null
                this.createAt = null
            }

        } catch (e: Exception) {
            // Errors are logged and shown as a notification and are not passed on to the caller.
            val msg = e.message ?: "Failed to Delete custom mode"
            logger.info("Failed to Delete custom mode", CustomException(msg))
            notify(message = msg, type = NotificationType.ERROR)
        }
    }

    /**
     * Parses the item's YAML only to get its slug and then deletes that custom mode through
     * deleteCustomMode, which reports its own errors. Throws IllegalArgumentException for a
     * non-mode item and CustomException for missing content or invalid YAML.
     */
    suspend fun removeMarketplaceMode(
        item: MarketplaceItem,
        target: String = "project",
        parameters: Map<String, JsonElement>? = null
    ) {
        require(item.type.equals("mode", true)) { "Item type must be 'mode'" }
        // An exception from asString turns into null here and is reported as missing content.
        val content = runCatching { item.content?.asString }.getOrNull()
            ?: throw CustomException("Mode item missing content")

        // 解析 YAML 为 ComposerMode
        val yaml = Yaml(Constructor(ComposerMode::class.java, LoaderOptions()).apply {
            // YAML keys that have no matching property in ComposerMode are ignored instead of
            // failing the load.
            propertyUtils = PropertyUtils().apply { isSkipMissingProperties = true }
        })

        val mode = try {
            // An empty document loads as null, and the !! turns that into an exception that the
            // catch reports as invalid YAML.
            yaml.load<ComposerMode>(content)!!
        } catch (e: Exception) {
            throw CustomException("Invalid YAML format: ${e.message ?: "Failed to parse YAML"}")
        }

        deleteCustomMode(mode.slug)
    }

    /**
     * Writes the parsed mode into the file chosen by target and returns that file's path.
     * updateCustomModes sends every target other than "project" to the global file. A same-slug
     * entry in the target file is replaced, one in the other file stays, and write errors are only
     * notified, so the path is returned even when the write fails.
     */
    suspend fun installMarketplaceMode(
        item: MarketplaceItem,
        target: String = "project",
        parameters: Map<String, JsonElement>? = null
    ): String {
        require(item.type.equals("mode", true)) { "Item type must be 'mode'" }
        val content = runCatching { item.content?.asString }.getOrNull()
            ?: throw CustomException("Mode item missing content")

        // 解析 YAML 为 ComposerMode
        val yaml = Yaml(Constructor(ComposerMode::class.java, LoaderOptions()).apply {
            propertyUtils = PropertyUtils().apply { isSkipMissingProperties = true }
        })

        val mode = try {
            yaml.load<ComposerMode>(content)!!
        } catch (e: Exception) {
            throw CustomException("Invalid YAML format: ${e.message ?: "Failed to parse YAML"}")
        }

        // 冲突检测：同 slug 已存在则给出提示（非阻塞）
        val existingModes = getAllCustomModes()
        val existing = existingModes.find { it.slug == mode.slug }
        if (existing != null) {
            logger.info("Overwriting existing mode: ${mode.slug}")
        }

        mode.source = target

        updateCustomModes(mode.slug, mode)

        // By now the project file normally exists, created by updateCustomModes.
        return if (target == "project") {
            getProjectModeSettingFilePath() ?: createProjectModeSettingsFile()
        } else {
            getGlobalModeSettingFilePath()
        }
    }

    /**
     * Returns a CustomException for bad input instead of throwing it, and null on success. Entries
     * with no mode are skipped, and each imported mode replaces the same slug in its file and has
     * its rules directory replaced.
     */
    suspend fun importModeWithRules(yamlContent: String, source: String): CustomException? {
        val yaml = Yaml(Constructor(ExportData::class.java, LoaderOptions()).apply {
            propertyUtils = PropertyUtils().apply { isSkipMissingProperties = true }
        })

        val importData = try {
            yaml.load<ExportData>(yamlContent)!!
        } catch (e: Exception) {
            return CustomException("Invalid YAML format: ${e.message ?: "Failed to parse YAML"}")
        }

        if (importData.customModes.isEmpty()) {
            return CustomException("Invalid import format: Expected 'customModes' array in YAML")
        }

        val existingModes = getAllCustomModes()
        importData.customModes.forEach { item ->
            val mode = item.mode ?: return@forEach

            val existing = existingModes.find { it.slug == mode.slug }
            if (existing != null) {
                logger.info("Overwriting existing mode: ${mode.slug}")
            }

            // source decides both the settings file and, through getModeRuleDirectory, where the
            // rules are written.
            mode.source = source
            updateCustomModes(mode.slug, mode)

            // Runs even if updateCustomModes failed, because that method reports its errors
            // without throwing.
            importRuleFiles(mode, item.rulesFiles, source)
        }

        return null
    }

    /**
     * Deletes the mode's existing rules directory first, so an import replaces the rules
     * completely. A null or empty list leaves the mode with no rules directory.
     */
    private fun importRuleFiles(mode: ComposerMode, ruleFiles: List<RuleFile>?, source: String) {
        val basePath = getModeRuleDirectory(mode)

        val rulesFolder = basePath.toFile()
        if (rulesFolder.exists()) {
            rulesFolder.deleteRecursively()
        }

        if (ruleFiles == null || ruleFiles.isEmpty()) {
            return
        }

        ruleFiles.forEach { ruleFile ->
            val relativePath = ruleFile.relativePath
            val content = ruleFile.content
            // Entries with no path or no content are skipped.
            if (relativePath.isNullOrEmpty() || content.isNullOrEmpty()) {
                return@forEach
            }

            try {
                // normalize() collapses "a/./b" to "a/b", so any ".." left over climbs above the
                // base; "../x" stays "../x" and is rejected. The contains test also rejects names
                // such as "a..b.md".
                val safeRelativePath = Paths.get(relativePath).normalize().toString()

                // 防止路径遍历攻击
                if (safeRelativePath.contains("..") || Paths.get(safeRelativePath).isAbsolute) {
                    logger.info("Invalid file path detected: $relativePath")
                    return@forEach
                }

                // The resolved path is checked as well, so the file cannot be written outside the
                // mode's rules directory.
                val targetFilePath = basePath.resolve(safeRelativePath).normalize()

                if (!targetFilePath.startsWith(basePath)) {
                    logger.info("Path traversal attempt detected: $relativePath")
                    return@forEach
                }

                val parent = targetFilePath.parent
                if (parent != null) {
                    Files.createDirectories(parent)
                }
                // Files.writeString without a charset writes UTF-8.
                Files.writeString(targetFilePath, content)
            } catch (error: InvalidPathException) {
                logger.info("Invalid Path: $relativePath - ${error.message}")
            } catch (error: Exception) {
                logger.info("Import Rule File Fail: $relativePath - ${error.message}")
            }
        }
    }

    /**
     * Exports one mode and its rules as an ExportData document that importModeWithRules can read
     * back. Rule content is trimmed, so surrounding whitespace is lost. A read error, such as bad
     * UTF-8, is passed on to the caller.
     */
    suspend fun exportModeWithYaml(mode: ComposerMode): String {
        val modeRulesPath = getModeRuleDirectory(mode)
        val ruleFiles = mutableListOf<RuleFile>()

        // Files.walk is recursive: files in subdirectories are exported too, and blank files
        // are left out.
        if (modeRulesPath.toFile().exists() && modeRulesPath.toFile().isDirectory) {
            Files.walk(modeRulesPath).use { stream ->
                stream.forEach { entry ->
                    if (!Files.isRegularFile(entry)) return@forEach

                    val content = Files.readString(entry).trim()

                    if (content.isNotEmpty()) {
                        val relativePath = modeRulesPath.relativize(entry).toString()
                        // 将 \ 替换为 /
                        val normalizedRelativePath = relativePath.replace("\\", "/")

                        ruleFiles.add(RuleFile(normalizedRelativePath, content))
                    }
                }
            }
        }

        // A mode with no source is exported as "project".
        val source = mode.source ?: "project"
        val exportedModeConfig = ExportedModeConfig(mode = mode, source = source, rulesFiles = ruleFiles)
        val exportData = ExportData(mutableListOf(exportedModeConfig))

        return toYaml(exportData)
    }

    /**
     * Inserts or replaces the mode in one file: the project file only when source is exactly
     * "project", otherwise the global file, which includes a null source.
     */
    suspend fun updateCustomModes(slug: String, config: ComposerMode) {
        try {
            val isProject = config.source == "project"
            val targetPath = if (!isProject) {
                getGlobalModeSettingFilePath()
            } else {
                getProjectModeSettingFilePath() ?: createProjectModeSettingsFile()
            }
            val targetFile = File(targetPath)

            // A null here means the file is missing, empty or could not be parsed. A file that could
            // not be parsed is left untouched; otherwise the file is rewritten holding only this mode.
            val modes = loadModeOrEmpty(targetFile)
                ?: if (targetFile.exists() && runCatching { Yaml().load<Any?>(targetFile.readText()) }.isFailure) return else ComposerModes()

            // With a file holding [a, b], updating b replaces it at index 1 and keeps its
            // position, while a new slug c is appended to the end.
            val index = modes.customModes.indexOfFirst { it.slug == slug }

            if (index == -1) {
                modes.customModes.add(config)
            } else {
                modes.customModes[index] = config
            }

            // Writes the file and clears the cache as deleteCustomMode does, for the same reasons.
            withContext(Dispatchers.IO) {
                val yamlStr = toYaml(modes)
                Files.writeString(targetFile.toPath(), yamlStr, Charsets.UTF_8)
            }

            synchronized(this) {
                this.cachedModes = null
                this.createAt = null
            }

        } catch (e: Exception) {
            val msg = e.message ?: "Failed to update custom mode"
            logger.info("Failed to update custom mode", CustomException(msg))
            notify(message = msg, type = NotificationType.ERROR)
        }
    }

    /**
     * Dumps in block style with two-space indent. The root is tagged as a plain map, so no Java
     * class tag is written at the top, and nested values are left to ModeRepresenter.
     */
    private fun toYaml(obj: Any): String {
        val options = DumperOptions().apply {
            indent = 2
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
            isPrettyFlow = true
        }
        val representer = ModeRepresenter(options)
        val yaml = Yaml(representer, options)
        return yaml.dumpAs(obj, Tag.MAP, null)
    }

    /**
     * Returns null for a missing file. Otherwise it tries SnakeYAML, then Gson for content that
     * YAML rejects. Only when both fail does it log the YAML error and notify the user.
     */
    private fun loadModeOrEmpty(file: File): ComposerModes? {
        val coderiderModesExists = file.exists()

        if (!coderiderModesExists) {
            return null
        }

        val coderiderModesContent = file.readText()

        val yaml = Yaml(Constructor(ComposerModes::class.java, LoaderOptions()).apply {
            propertyUtils = PropertyUtils().apply { isSkipMissingProperties = true }
        })

        return try {
            // An empty or comment-only file loads as null and is returned without a notification.
            yaml.load<ComposerModes>(coderiderModesContent)
        } catch (yamlError: Exception) {
            try {
                Gson().fromJson(coderiderModesContent, ComposerModes::class.java)
            } catch (e: Exception) {
                val errorMsg = yamlError.message ?: yamlError.toString()
                logger.warn("Failed to parse YAML from ${file.path}:$errorMsg", yamlError)

                val linePattern = Pattern.compile("line (\\d+)")
                val matcher = linePattern.matcher(errorMsg)
                val lineNumber = if (matcher.find()) matcher.group(1) else "unknown"

                val notifyMessage = getMessage(key = "customModes.errors.yamlParseError.notify");

                notify(
                    message = String.format(notifyMessage, lineNumber),
                    type = NotificationType.ERROR
                )
                null
            }
        }
    }


    /**
     * Creates the global directory on every call, even when the caller only reads.
     */
    fun getGlobalModeSettingFile(): Path {
        val settingsDir = getGlobalComposerDirectory()
        settingsDir.toFile().mkdirs()
        return settingsDir.resolve("custom_modes.yaml")
    }

    /**
     * Creates the file with an empty list when it is missing, so callers always get a path that
     * exists.
     */
    private suspend fun getGlobalModeSettingFilePath(): String {
        val path = getGlobalModeSettingFile()
        if (Files.notExists(path)) {
            withContext(Dispatchers.IO) {
                Files.writeString(path, "customModes: []\n", Charsets.UTF_8)
            }
        }
        return path.toString()
    }

    /**
     * Throws when the project has no base path.
     */
    private fun getProjectModeSettingFile(): Path {
        return Paths.get(
            project.basePath
                ?: throw IllegalStateException(
                    "Project basePath is null; cannot resolve .crkilomodes",
                ), ".crkilomodes"
        )
    }

    /**
     * Returns null instead of creating the file; callers that need the file call
     * createProjectModeSettingsFile.
     */
    private fun getProjectModeSettingFilePath(): String? {
        val path = getProjectModeSettingFile()
        if (Files.notExists(path)) {
            return null
        }
        return path.toString()
    }

    /**
     * The first content written is JSON text with an empty customModes array, which
     * loadModeOrEmpty accepts.
     */
    private suspend fun createProjectModeSettingsFile(): String {
        val path = getProjectModeSettingFile()
        if (Files.notExists(path)) {
            withContext(Dispatchers.IO) {
                Files.writeString(
                    path,
                    "{\n                        \"customModes\": [\n                        ]\n                    }",
                    Charsets.UTF_8
                )
            }
        }
        return path.toString()
    }

    // 全局自定义模式打开设置文件
    suspend fun openGlobalModeSettings() {
        // Creates the file if needed, so the VFS refresh below can find a file that was just
        // created.
        val filePath = getGlobalModeSettingFilePath()
        val vFile = LocalFileSystem.getInstance()
            .refreshAndFindFileByPath(filePath)

        if (vFile == null) {
            notify(message = "Cannot open Mode settings file: $filePath")
            return
        }

        ApplicationManager.getApplication().invokeLater {
            // 打开文件（你也可以指定初始行列）
            OpenFileDescriptor(project, vFile, 0, 0).navigate(true)
        }
    }


    fun notify(
        title: String = "",
        message: String = "",
        type: NotificationType = NotificationType.INFORMATION
    ) {
        // Shows a notification in this project; the title is empty unless one is given.
        NotificationGroupManager.getInstance()
            .getNotificationGroup("ModeManager Notifications")
            .createNotification(title, message, type)
            .notify(project)
    }

    /**
     * Returns true only if the mode, custom or built-in, has a rules directory with at least one
     * non-blank regular file at its top level. Unlike the export, Files.list does not look into
     * subdirectories, and any error gives false.
     */
    fun checkRulesDirectoryHasContent(slug: String): Boolean {
        try {
            val mode = getModeBySlug(slug) ?: return false


            val modeRulesDir = getModeRuleDirectory(mode)

            try {
                val dir = modeRulesDir.toFile()
                if (!dir.exists() || !dir.isDirectory) {
                    return false
                }
            } catch (error: Exception) {
                return false
            }

            try {
                Files.list(modeRulesDir).use { stream ->
                    return stream.anyMatch { entry ->
                        if (!Files.isRegularFile(entry)) return@anyMatch false

                        val content = Files.readString(entry).trim()

                        return@anyMatch content.isNotEmpty()
                    }
                }
            } catch (error: Exception) {
                return false
            }
        } catch (error: Exception) {
            return false
        }
    }

    /**
     * A mode whose uppercased source matches ModeSource.GLOBAL uses the global composer directory,
     * and every other mode, including one with a null source, uses the project's. The slug check
     * throws when the result leaves or equals the base; for example, slug "/.." makes "rules-/.."
     * resolve to the base itself.
     */
    fun getModeRuleDirectory(mode: ComposerMode): Path {
        val isGlobalMode = mode.source?.uppercase() == ModeSource.GLOBAL.toString()

        val composerDirectory = if (isGlobalMode) {
            getGlobalComposerDirectory()
        } else {
            getProjectComposerDirectoryForCwd(
                project.basePath
                    ?: throw IllegalStateException(
                        "Project basePath is null; cannot resolve rules-${mode.slug}",
                    )
            )
        }

        val rulesDirectory = composerDirectory.resolve("rules-${mode.slug}")
        val normalizedBase = composerDirectory.toAbsolutePath().normalize()
        val normalizedRules = rulesDirectory.toAbsolutePath().normalize()
        if (!normalizedRules.startsWith(normalizedBase) || normalizedRules == normalizedBase) {
            throw IllegalArgumentException("Invalid mode slug for rules directory: ${mode.slug}")
        }

        return rulesDirectory
    }
}
