package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.Logger
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileEvent
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * 管理 .coderiderignore 和 .gitignore 文件的访问控制
 *
 * - Ignore rules come from `.coderiderignore` + `.gitignore`
 * - Write-protected files/paths are always accessible
 *
 * Note:
 * - Input is normalized to a project root-relative POSIX path, then tested against the ignore matcher.
 * - Default ignore rules include tool directories (`.kilocode/`, `.cline/`, `.roo/`, `.vscode/`, `.git/`, `.idea/`).
 * - Binary files are blocked by extension.
 */
@Service(Service.Level.PROJECT)
class ClineIgnoreController(val project: Project): Disposable {
    private val logger = Logger.getInstance("ClineIgnoreController")

    private val isWindows = System.getProperty("os.name").startsWith("Windows", ignoreCase = true)
    private val ignoreFileNameList: List<String> = listOf(
        ".coderiderignore",
        ".gitignore"
    )
    /**
     * Without a project base path, falls back to the JVM working directory.
     */
    private val cwdPath: Path = project.basePath
        ?.let { Paths.get(it)?.normalize() }
        ?: Paths.get("").toAbsolutePath().normalize()
    private val cwd: String = cwdPath.toString()
    private val binaryExtensions = setOf(
        // Common compiled/binary artifacts
        "class", "jar", "war", "ear", "zip", "7z", "tar", "gz", "bz2", "xz",
        "exe", "dll", "so", "o", "a", "bin", "iso",
        // Common images
        "png", "jpg", "jpeg", "gif", "bmp", "ico", "svg",
        // Common media
        "mp3", "wav", "ogg", "flac", "mp4", "mkv", "avi", "mov", "wmv", "flv",
        // Common docs
        "pdf", "ps",
        // Common fonts
        "ttf", "otf"
    )
    private val defaultIgnoresRules: List<CodeRiderIgnoreRule> = getDefaultIgnores()
    private var ignoreInstance: CodeRiderIgnoreNode = CodeRiderIgnoreNode(defaultIgnoresRules.toMutableList())

    var clineIgnoreContent: String = defaultIgnoresRules.joinToString("\n") { it.pattern }

    // Ignore files and the `.crkilo/**` directory are write-protected.
    private val writeProtectedPatterns: List<String> = listOf(
        ".gitignore",
        ".coderiderignore",
        ".crkiloignore",
        ".crkilo/**"
    )

    private val writeProtectedInstance: CodeRiderIgnoreNode = CodeRiderIgnoreNode(
        writeProtectedPatterns.map { CodeRiderIgnoreRule(it) }.toMutableList()
    )

    private fun isBinaryFile(path: String): Boolean {
        // Only the last suffix counts: `a.tar.gz` gives `gz`, a name with no dot gives an empty
        // string, which is not in the set.
        val ext = path.substringAfterLast('.', missingDelimiterValue = "").lowercase()
        return binaryExtensions.contains(ext)
    }

    /**
     * Must stay declared before the init block: initializers and init run in declaration order, so
     * a later `= null` would wipe out the listener set up in init.
     */
    private var fileListener: VirtualFileListener? = null

    init {
        // Set up file watcher
        setupFileWatcher()
        // Load ignore files
        loadClineIgnore()
    }

    private fun setupFileWatcher() {
        fileListener = object : VirtualFileListener {
            override fun contentsChanged(event: VirtualFileEvent) {
                handle(event)
            }

            override fun fileCreated(event: VirtualFileEvent) {
                handle(event)
            }

            override fun fileDeleted(event: VirtualFileEvent) {
                handle(event)
            }

            private fun handle(event: VirtualFileEvent) {
                // Matches by file name only, so a `.gitignore` in any subdirectory triggers a
                // reload, but the reload reads only the files at the project root.
                if(ignoreFileNameList.contains(event.file.name)) {
                    loadClineIgnore()
                }
            }
        }
        // Passing `this` as the parent disposable also unregisters the listener when the service
        // is disposed.
        fileListener?.let { VirtualFileManager.getInstance().addVirtualFileListener(it, this) }
    }

    /**
     * Load ignore files and rebuild the ignore matcher
     */
    private fun loadClineIgnore() {
        try {
            // Starts from a new node on every reload, so patterns from an ignore file that was
            // since edited or deleted don't carry over.
            ignoreInstance = CodeRiderIgnoreNode(getDefaultIgnores())
            val sb = StringBuilder()

            defaultIgnoresRules.forEachIndexed { idx, r ->
                if (idx > 0) {
                    sb.append('\n')
                }
                sb.append(r.pattern)
            }

            ignoreFileNameList.forEach { file ->
                val f = cwdPath.resolve(file).toFile()
                if (f.exists() && f.isFile) {
                    val fileContent = f.readText(StandardCharsets.UTF_8)
                    // Keeps each file's rules on a new line. Trailing newlines are trimmed so
                    // blank lines don't pile up between sources.
                    if (sb.isNotEmpty() && sb.last() != '\n') {
                        sb.append('\n')
                    }
                    sb.append(fileContent.trimEnd('\n'))
                    ignoreInstance.add(fileContent)
                }
            }

            // Assigned only after every file has been read; if reading throws, the previous text
            // stays.
            clineIgnoreContent = sb.toString()
        } catch (e: Exception) {
            logger.error("Failed to load ignore files: $e")
        }
    }

    private fun resolveAbsolutePath(input: String): Path {
        val trimmed = input.trim().trim('"', '\'')
        val p = Paths.get(trimmed)
        val abs = if (p.isAbsolute) p else cwdPath.resolve(p)
        return abs.normalize().toAbsolutePath()
    }

    private fun toRelativeUnix(abs: Path): String {
        val rel = try {
            // Paths outside the root become `../...`. If relativizing throws (e.g. different
            // Windows drive roots), only the file name is matched.
            cwdPath.relativize(abs.normalize())
        } catch (e: Exception) {
            abs.fileName ?: abs
        }
        return rel.toString().replace('\\', '/')
    }

    fun isWriteProtected(filePath: String): Boolean {
        return try {
            val abs = resolveAbsolutePath(filePath)
            val relativePath = toRelativeUnix(abs)
            // Lets directory-only patterns such as `.git/` match the directory itself.
            val isDir = Files.isDirectory(abs)
            writeProtectedInstance.ignores(relativePath, isDir)
        } catch (e: Exception) {
            logger.error("Error checking write protection for $filePath: $e")
            false
        }
    }
    
    /**
     * 验证文件是否允许访问
     * @param filePath 相对于项目根目录的文件路径
     * @return 如果允许访问返回true，否则返回false
     */
    fun validateAccess(filePath: String): Boolean {
        // Write-protected files are always accessible
        if (isWriteProtected(filePath)) return true
        // If no ignore content is loaded, only apply binary-file protection.
        if (clineIgnoreContent.isBlank()) {
            return !isBinaryFile(filePath)
        }
        
        return try {
            val abs = resolveAbsolutePath(filePath)
            val absoluteStr = abs.toString()
            // Binary extensions are blocked before ignore matching, whatever the ignore rules say.
            if(isBinaryFile(absoluteStr)) {
                return false
            }
            val relativePath = toRelativeUnix(abs)
            val isDir = Files.isDirectory(abs)
            !ignoreInstance.ignores(relativePath, isDir)
        } catch (e: Exception) {
            // fail closed
            false
        }
    }

    /**
     * 验证Path对象是否允许访问（支持绝对路径）
     */
    fun validateAccess(filePath: Path): Boolean {
        val abs = try {
            // An unresolvable path is rejected rather than allowed.
            if (filePath.isAbsolute) filePath.normalize().toAbsolutePath()
            else cwdPath.resolve(filePath).normalize().toAbsolutePath()
        } catch (e: Exception) {
            return false
        }

        val absoluteStr = abs.toString()
        if (isWriteProtected(absoluteStr)) return true
        if (clineIgnoreContent.isBlank()) {
            return !isBinaryFile(absoluteStr)
        }

        return try {
            if(isBinaryFile(absoluteStr)) {
                return false
            }
            val relativePath = toRelativeUnix(abs)
            val isDir = Files.isDirectory(abs)
            !ignoreInstance.ignores(relativePath, isDir)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Best-effort extract file path args from common reader commands and block reading ignored paths.
     *
     * Returns the first violating argument when blocked, otherwise null.
     */
    fun validateCommand(command: String): String? {
        if (clineIgnoreContent.isBlank()) {
            return null
        }

        val parts = command
            .trim()
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }

        // Lowercased so `Get-Content` or `CAT` still match the set.
        val firstRaw = parts.firstOrNull()?.lowercase() ?: return null
        val first = firstRaw

        val fileReadingCommands = setOf(
            // Unix / git bash
            "cat", "less", "more", "head", "tail", "grep", "awk", "sed",
            // PowerShell
            "get-content", "gc", "type", "select-string", "sls"
        )
        
        if (!fileReadingCommands.contains(first)) {
            return null
        }

        // Starts at 1 to skip the command name. Arguments are split on whitespace only, so a
        // quoted path containing spaces arrives in pieces.
        for (i in 1 until parts.size) {
            val arg = parts[i]
            // Heuristic - treat non-flag args as potential paths.
            if (isOption(arg)) {
                continue
            }

            // Only perform path validation on strings that look like file paths.
            // This avoids penalizing pure text search patterns like `grep hello`.
            if (!looksLikePath(arg)) {
                continue
            }

            val clean = arg.trim().trim('"', '\'')
            // Returns the unquoted form that was checked, not the raw argument.
            if (!validateAccess(clean)) {
                return clean
            }
        }

        return null
    }
    
    /**
     * 过滤路径列表
     * @param paths 要过滤的路径列表
     * @return 过滤后的路径列表（只包含允许访问的文件）
     */
    fun filterPaths(paths: List<String>): List<String> {
        // Keeps the input order; rejected entries are dropped silently.
        return paths.filter { validateAccess(it) }
    }

    override fun dispose() {
        fileListener?.let { VirtualFileManager.getInstance().removeVirtualFileListener(it) }
        // Cleared so a second dispose does nothing.
        fileListener = null
    }
    /**
     * Get default ignore patterns
     */
    private fun getDefaultIgnores(): MutableList<CodeRiderIgnoreRule> {
        return mutableListOf(
            // Default excludes:
            // - vscode (IDE settings)
            // - git (VCS metadata)
            // - jetbrains (IDE settings)
            // - kilocode
            // - cline
            // - roo
            CodeRiderIgnoreRule(".vscode/"),
            CodeRiderIgnoreRule(".git/"),
            CodeRiderIgnoreRule(".idea/"),
            CodeRiderIgnoreRule(".kilocode/"),
            CodeRiderIgnoreRule(".cline/"),
            CodeRiderIgnoreRule(".roo/"),
        )
    }

    private fun isOption(arg: String): Boolean {
        return arg.startsWith("-") || (isWindows && arg.startsWith("/"))
    }

    private fun looksLikePath(arg: String): Boolean {
        val a = arg.trim().trim('"', '\'')
        if (a.isBlank()) {
            return false
        }

        // Windows drive letter style: C:\..., C:/...
        if (isWindows && a.length >= 2 && a[1] == ':' && a[0].isLetter()) {
            return true
        }

        // A bare file name like `notes.txt` has no separator and is not checked.
        return a.contains('\\') || a.contains('/')
    }
}
