/*
 * Provides the composer's file-system helpers: a workspace-boundary check, three directory-tree
 * renderers, editor tab queries, project and directory listings, loading of a mentioned file or
 * folder, regex content search and file-name search over the IDE index. Several entry points pass
 * candidate paths through ClineIgnoreController (validateAccess or filterPaths) before returning
 * them, and most convert paths to forward-slash strings relative to a base through posixString and
 * safeRelativize. regexSearchFiles walks the tree lazily and hands each file to searchSingleFile,
 * which appends to one shared result list and throws StopSearch once it is full. formatResults
 * then groups those results by file. searchFiles runs inside a read action, and matchFileNames and
 * addFileResult share its result set and limit.
 */
package cn.lordario.kilo.jetbrains.composer.util

import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.composer.ClineIgnoreController
import cn.lordario.kilo.jetbrains.composer.service.diff.DiffVirtualFile
import cn.lordario.kilo.jetbrains.editor.MyVirtualFile
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.sina.weibo.agent.provider.LoggerAdapter
import java.io.File
import java.nio.charset.Charset
import java.nio.charset.MalformedInputException
import java.nio.charset.StandardCharsets
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.LinkedList

/**
 * Compares normalized absolute path strings. A path is inside only if it equals the base or starts
 * with the base plus a separator. With base /w, "/w/x" is inside but "/w2/x" is outside, even
 * though it shares the prefix. A project with no basePath treats every path as outside.
 */
fun isPathOutsideWorkspace(absolutePath: String, project: Project): Boolean {
    val basePath = project.basePath
    if (null == basePath) return true
    val base = Paths.get(basePath).toAbsolutePath().normalize()
    val absolute = Paths.get(absolutePath).toAbsolutePath().normalize()
    // 逻辑：检查 absolutePath 是否等于或以 base 路径开头。
    val baseStr = base.toString()
    val absoluteStr = absolute.toString()
    return absoluteStr != baseStr && !absoluteStr.startsWith(baseStr + File.separator)
}

/**
 * Builds a FileNode tree breadth-first within a character budget that estimates the rendered size.
 * Each child's name and decoration cost are deducted as it is visited. Children that no longer fit
 * are skipped, and the walk stops once the budget reaches zero or below.
 */
fun getDirTreeBFS(
    root: File,
    maxChars: Int = Int.MAX_VALUE,
    filter: (File) -> Boolean = { true }
): FileNode {
    val queue = LinkedList<FileNode>()
    val rootNode = FileNode(root)
    queue.offer(rootNode)
    // Estimated extra characters per entry: 3 for a directory, plus 3 more for a placeholder
    // unless it is the last child, and 1 for a file. The root is charged as a directory with
    // placeholder, so "src" with maxChars 50 leaves 50 - 3 - 6 = 41.
    val extraDirLen = 3
    val extraFileLen = 1
    val placeholderLen = 3
    var remainingChars =
        maxChars - root.name.length - if (root.isDirectory) extraDirLen + placeholderLen else extraFileLen

    while (queue.isNotEmpty() && remainingChars > 0) {
        val currentNode = queue.poll()

        // Only directories are expanded; files reach the queue just to be skipped here.
        if (!currentNode.file.isDirectory) continue
        val children = currentNode.file.listFiles()?.filter(filter) ?: emptyList()

        var childrenRemaining = children.size
        children.forEachIndexed { index, file ->
            val extraLen = if (file.isDirectory) extraDirLen + if (index < children.lastIndex) placeholderLen else 0
            else extraFileLen
            // The cost is deducted even when the child is not added, so once the budget goes to
            // zero or below, every later sibling is also left out.
            remainingChars -= file.name.length + extraLen
            if (remainingChars > 0) {
                queue.add(FileNode(file, currentNode))
                childrenRemaining--
            }
        }
        // Marks the node complete only when every filtered child fitted, which lets the renderer
        // tell a full listing from a truncated one.
        if (childrenRemaining == 0) {
            currentNode.allChildrenIncluded = true
        }
    }

    return rootNode
}

/**
 * Breadth-first variant limited by depth and node count and returning formatted text. A node joins
 * its parent's children only when it is polled. Queued nodes left over after the budget runs out
 * never appear, so maxNodes 3 yields the root and its first two children.
 */
fun getDirTreeBFS(
    root: File,
    maxDepth: Int = Int.MAX_VALUE,
    maxNodes: Int = Int.MAX_VALUE,
    filter: (File) -> Boolean = { true }
): String {
    val queue = LinkedList<FileNode>()
    val rootNode = FileNode(root)
    queue.add(rootNode)
    var remainingNodes = maxNodes

    while (queue.isNotEmpty() && remainingNodes > 0) {
        val current = queue.poll()
        remainingNodes -= 1
        // Linking happens at poll time rather than at enqueue time, so that only nodes within the
        // node budget reach the output.
        current.parent?.children?.add(current)

        if (current.file.isDirectory) {
            // Children of a node at maxDepth are never listed, so maxDepth 0 renders just the
            // root.
            if (current.depth < maxDepth) {
                current.file.listFiles()?.filter(filter)
                    ?.forEach { childFile -> queue.add(FileNode(childFile, current.depth + 1, parent = current)) }
            }
        }
    }

    return rootNode.fmt()
}

/**
 * Recursive text tree: each call prints its own line and then appends its children's subtrees. The
 * root line has no connector. For a root "src" holding a.kt and lib/b.kt, the output is "src/",
 * "├── a.kt", "└── lib/" and "    └── b.kt". maxDepth falls by one per level, and at 0 only the
 * entry's own line is written.
 */
fun getDirTreeDFS(
    root: File,
    prefix: String = "",
    maxDepth: Int = Int.MAX_VALUE,
    isLast: Boolean = true,
    isRoot: Boolean = true,
    filter: (File) -> Boolean = { true }
): String {
    val lsb = StringBuilder()
    if (!isRoot) {
        lsb.append(prefix + if (isLast) "└── " else "├── ")
    }
    lsb.append(root.name + if (root.isDirectory) "/" else "").appendLine()
    if (root.isDirectory && maxDepth > 0) {
        // The root's children keep the caller's prefix. Deeper levels extend it with blank padding
        // under a last child, or with a vertical bar while siblings follow, so the connector lines
        // stay aligned.
        val newPrefix = if (isRoot) prefix else prefix + if (isLast) "    " else "│   "
        val children = root.listFiles()?.filter(filter) ?: emptyList()
        children.forEachIndexed { index, file ->
            lsb.append(getDirTreeDFS(file, newPrefix, maxDepth - 1, index == children.size - 1, false, filter))
        }
    }
    return lsb.toString()
}


/**
 * Uses the editor manager's selected files, meaning the files shown in the editors rather than
 * every open tab, and drops any path the ignore controller filters out.
 */
fun getVisibleFilePaths(project: Project): List<String> {
    val clineIgnoreController = project.service<ClineIgnoreController>()
    val editorManager = FileEditorManager.getInstance(project)
    val openFiles = editorManager.selectedFiles
    // get only the path of editor files
    val visibleFiles = openFiles
        .map { it.path }

    // filter paths through clineignore
    return clineIgnoreController.filterPaths(visibleFiles)
}

fun getOpenTabs(project: Project): List<String> {
    return try {
        val editorManager = FileEditorManager.getInstance(project)
        val openFiles = editorManager.openFiles
        // Virtual files for diffs and MyVirtualFile are excluded. The remaining non-blank paths
        // are made absolute. Any exception is logged and yields an empty list instead of
        // propagating.
        openFiles.filter { it !is DiffVirtualFile && it !is MyVirtualFile }.map { it.path }
            .filter { line -> line.isNotBlank() }.map { Paths.get(it).toAbsolutePath().toString() }
    } catch (e: Exception) {
        Logger.getInstance("composer").error("Error getting open tabs", e)
        emptyList()
    }
}

/**
 * Lists up to 300 entries under rootPath breadth-first, as forward-slash paths relative to
 * rootPath, with directories ending in "/". The order within one directory is whatever Files.list
 * yields.
 */
fun getFilePaths(project: Project, rootPath: String): List<String> {
    val clineIgnoreController = project.service<ClineIgnoreController>()
    val root = Paths.get(rootPath).toAbsolutePath().normalize()
    val paths = mutableListOf<String>()
    val maxResults = 300

    try {
        // BFS 使用队列
        val queue = LinkedList<Path>()
        queue.add(root)

        while (queue.isNotEmpty() && paths.size < maxResults) {
            val currentPath = queue.poll()

            // 读取当前目录下的内容
            // 注意: Files.list 需要手动关闭流，这里使用 use 扩展函数
            if (!Files.isDirectory(currentPath)) continue
            Files.list(currentPath).use { stream -> // 使用 .use 自动关闭流

                for (p in stream) {
                    // A denied entry is neither listed nor, when it is a directory, descended
                    // into, so everything beneath it is hidden too.
                    if (!clineIgnoreController.validateAccess(p)) continue
                    if (paths.size >= maxResults) break

                    // An empty relative path is skipped, so an entry that resolves to the root
                    // itself never appears as a blank line.
                    val relativePath = posixString(safeRelativize(root, p))
                        .takeIf { it.isNotBlank() } ?: continue

                    // 如果是目录，加 "/"
                    val finalPath = if (Files.isDirectory(p)) "$relativePath/" else relativePath
                    paths.add(finalPath)

                    // 如果是目录，加入队列继续遍历
                    if (Files.isDirectory(p)) {
                        queue.add(p)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Any I/O failure ends the walk, and the paths collected so far are still returned.
        e.printStackTrace()
    }

    return paths
}


/**
 * Resolves mentionPath against the project base. A file yields its text. A directory yields a tree
 * of its direct entries, followed by a file_content block for each readable file that the ignore
 * controller allows. Subdirectories are named but not expanded.
 */
fun getFileOrFolderContent(project: Project, mentionPath: String): String {
    val clineIgnoreController = project.service<ClineIgnoreController>()
    val basePath = project.basePath ?: ""
    val basePathP = Paths.get(basePath).resolve(mentionPath).normalize()
    val absPath = basePathP.normalize()
    val baseRoot = Paths.get(basePath).toAbsolutePath().normalize()
    // Rejects any mention that normalizes to a location outside the base, such as "../x", before
    // touching the disk.
    if (!absPath.toAbsolutePath().normalize().startsWith(baseRoot)) {
        return "(Failed to read contents of $mentionPath)"
    }
    val file: File = absPath.toFile()
    try {
        if (file.isFile) {
            // Files denied by the ignore controller are reported as binary
            val path = file.toPath()
            return if (!clineIgnoreController.validateAccess(path)) {
                "(Binary file, unable to display content)"
            } else {
                FileUtil.loadFile(file)
            }
        } else if (file.isDirectory) {
            var folderContent = ""
            var fileContent = ""
            // A directory that cannot be listed gives an empty array, so the result is just
            // whitespace trimmed to an empty string.
            val entries = file.listFiles() ?: emptyArray()
            val entriesLength = entries.size

            entries.forEachIndexed { index, entry ->
                val isLast = index == entriesLength - 1
                val linePrefix = if (isLast) "└── " else "├── "
                if (entry.isFile) {
                    // Add file to folder content
                    folderContent += "$linePrefix${entry.name}\n"

                    val builder = StringBuilder()
                    // The path in each file_content tag is relative to the mentioned folder, not
                    // to the project.
                    val relativePath = posixString(safeRelativize(file.toPath(), entry.toPath()))
                    try {
                        val path = entry.toPath()
                        if (clineIgnoreController.validateAccess(path)) {
                            val content = FileUtil.loadFile(entry) // Blocking read
                            builder.append("<file_content path=\"$relativePath\">").appendLine()
                            builder.append(content).appendLine()
                            builder.append("</file_content>")
                        }
                    } catch (e: Exception) {
                        (Logger.getInstance("composer") as LoggerAdapter).warn("Failed to read file ${relativePath}: ${e.message}")
                    }
                    // Two newlines are appended for every file, including denied or unreadable
                    // ones whose builder stayed empty.
                    fileContent += builder.toString() + "\n\n"
                } else if (entry.isDirectory) {
                    folderContent += "$linePrefix${entry.name}/\n"
                } else {
                    folderContent += "$linePrefix${entry.name}\n"
                }
            }
            // Tree lines come first and file bodies after, so a folder holding a.txt and sub gives
            // "├── a.txt", "└── sub/" and then the a.txt block.
            return (folderContent + "\n" + fileContent).trim()
        }
    } catch (error: Exception) {
        // Failures while reading are rethrown with the mention path, unlike the boundary check and
        // the neither-file-nor-directory case, which return a message.
        throw Exception("Failed to access path \"$mentionPath\": ${error.message}")
    }

    return "(Failed to read contents of $mentionPath)"
}

// listFiles 作为普通函数
fun listFiles(
    dirPath: String,
    recursive: Boolean,
    limit: Int
): Pair<List<String>, Boolean> {
    // The second value is true whenever the result count reached limit, even if no entries were
    // left. A filesystem root or the user home directory is returned as that single path with
    // false instead of being listed.
    val absPath = File(dirPath).absoluteFile.normalize().toPath()

    val userHomePath = Paths.get(System.getProperty("user.home")).toAbsolutePath().normalize()

    if (isFsRoot(absPath)) {
        return listOf(posixString(absPath)) to false
    }
    if (equalPaths(absPath, userHomePath)) {
        return listOf(posixString(userHomePath)) to false
    }

    // 目录过滤（仅用于递归遍历）
  val dirsToIgnore = mutableSetOf(
     "node_modules", "__pycache__", "env", "venv",
     "target/dependency", "build/dependencies", "dist", "out",
     "bundle", "vendor", "tmp", "temp", "deps", "pkg", "Pods",
  )
    if (IS_WINDOWS) {
     dirsToIgnore.addAll(SYSTEM_DIRS)
    }

    // A LinkedHashSet keeps first-seen order and drops duplicate path strings.
    val results = LinkedHashSet<String>() // 使用 LinkedHashSet 保持插入顺序并去重

    // The flat listing applies neither the hidden-directory rule nor the ignore set; those apply
    // only to the recursive walk.
    if (!recursive) {
        // 非递归逻辑
        val files = absPath.toFile().listFiles()?.sortedBy { it.name.lowercase() } ?: emptyList()

        for (f in files) {
            val relPath = posixString(safeRelativize(absPath, f.toPath()))
            // 注意：这里逻辑取决于 isDirectory 判断，File.listFiles() 返回的具体文件对象可以判断
            val mark = if (f.isDirectory) relPath.trimEnd('/') + "/" else relPath
            // Results are absolute forward-slash paths. Because normalize drops the trailing
            // separator, directories get their "/" appended afterwards.
            results.add(absPath.resolve(mark).normalize().toString().replace('\\', '/') + if (f.isDirectory) "/" else "")
            if (results.size >= limit) break
        }
        return results.toList() to (results.size >= limit)
    } else {
        // 递归逻辑 (BFS)
        val queue = LinkedList<File>()
        queue.add(absPath.toFile())

        // The breadth-first walk sorts each directory's entries case-insensitively, so shallower
        // entries always come before deeper ones and siblings come alphabetically.
        while (queue.isNotEmpty() && results.size < limit) {
            val currentDir = queue.poll()
            val files = currentDir.listFiles()?.sortedBy { it.name.lowercase() } ?: continue // sort

            for (f in files) {
                if (results.size >= limit) break
                val name = f.name
                if (f.isDirectory) {
                    // Only directories are filtered by a leading dot or by name; hidden files are
                    // still listed.
                    if (name.startsWith(".")) continue
                    if (dirsToIgnore.contains(name)) continue
                    if (IS_WINDOWS && SYSTEM_DIRS.contains(name)) continue
                    val relPath = posixString(safeRelativize(absPath, f.toPath()))
                    results.add(absPath.resolve("$relPath/").normalize().toString().replace('\\', '/') + "/")
                    queue.add(f)
                } else {
                    val relPath = posixString(safeRelativize(absPath, f.toPath()))
                    results.add(absPath.resolve(relPath).normalize().toString().replace('\\', '/'))
                }
            }
        }
        return results.toList().take(limit) to (results.size >= limit)
    }
}

/**
 * Turns listFiles output into text relative to absolutePath: it keeps the trailing "/" of
 * directories, sorts with comparePaths, and prefixes the lock symbol to entries the controller
 * denies when a controller is given.
 */
fun formatFilesList(
    absolutePath: String,
    files: List<String>,
    didHitLimit: Boolean,
    clineIgnoreController: ClineIgnoreController? = null
): String {
    val abs = File(absolutePath).absoluteFile.normalize().toPath()
    val sorted = files.map { f ->
        val filePath = File(f).absoluteFile.normalize().toPath()
        val rel = posixString(safeRelativize(abs, filePath))
        if (f.endsWith("/")) "$rel/" else rel
    }.sortedWith { a, b -> comparePaths(a, b) }

    val clineIgnoreParsed = if (clineIgnoreController != null) {
        sorted.map { filePath ->
            val absoluteFilePath = abs.resolve(filePath).toAbsolutePath().normalize().toString()
            val isIgnored = !clineIgnoreController.validateAccess(absoluteFilePath)
            if (isIgnored) "🔒 $filePath" else filePath
        }
    } else sorted

    // The truncation note takes precedence, so a truncated list never reports "No files found."
    // even when empty.
    if (didHitLimit) {
        return clineIgnoreParsed.joinToString("\n") + "\n\n(File list truncated. Use list_files on specific subdirectories if you need to explore further.)"
    } else if (!clineIgnoreParsed.isNotEmpty() || (clineIgnoreParsed.size == 1 && clineIgnoreParsed[0] == "")) {
        return "No files found."
    } else {
        return clineIgnoreParsed.joinToString("\n")
    }
}

// region Helpers

private fun posixString(p: Path): String = p.toString().replace('\\', '/')

/**
 * Relativizes after normalizing both paths. When the roots differ, compared case-insensitively
 * (for example two Windows drives), or when relativize throws, it falls back to the bare file
 * name, so callers always get a path.
 */
private fun safeRelativize(base: Path, other: Path): Path {
    return try {
        // 确保 path 已归一化，Path.relativize 要求它们都是绝对路径
        val b = base.toAbsolutePath().normalize()
        val o = other.toAbsolutePath().normalize()

        val root = b.root
        if (root != null && root.toString().equals(o.root?.toString(), ignoreCase = true)) {
            b.relativize(o)
        } else {
            o.fileName ?: o
        }
    } catch (e: Exception) {
        other.fileName ?: other
    }
}

/**
 * Windows comparison ignores case on the whole string; elsewhere it uses Path equality on the
 * normalized paths.
 */
private fun equalPaths(a: Path, b: Path): Boolean {
    val aa = a.toAbsolutePath().normalize()
    val bb = b.toAbsolutePath().normalize()
    return if (IS_WINDOWS) aa.toString().equals(bb.toString(), ignoreCase = true) else aa == bb
}

/**
 * True when the normalized absolute path has no parent, such as "/" or a drive root.
 */
private fun isFsRoot(p: Path): Boolean = p.toAbsolutePath().normalize().parent == null

//endregion

private fun formatResults(results: List<SearchResult>, cwd: Path): String {
    // Writes a summary line and then one block per file. Each block has the file's path relative
    // to cwd, then "│----", then each match's before, match and after lines prefixed with "│".
    // Matches within a file are separated by "│----". At 300 or more results, the summary says so
    // and only the first 300 are shown.
    val sb = StringBuilder()
    // Summary line
    if (results.size >= MAX_RESULTS) {
        sb.append("Showing first $MAX_RESULTS of $MAX_RESULTS+ results. Use a more specific search if necessary.\n\n")
    } else {
        sb.append("Found ${if (results.size == 1) "1 result" else "${results.size} results"}.\n\n")
    }
    val grouped = results
        .take(MAX_RESULTS)
        .groupBy { posixString(safeRelativize(cwd, Path.of(it.filePath))) }

    grouped.forEach { (file, list) ->
        sb.append("$file\n│----\n")
        list.forEachIndexed { idx, r ->
            for (line in (r.beforeContext + r.match + r.afterContext)) {
                sb.append("│${line.trimEnd()}\n")
            }
            if (idx < list.size - 1) sb.append("│----\n")
        }
        sb.append("│----\n\n")
    }
    return sb.toString().trim()
}

/**
 * Shared cap for the summary text and the default result limit of regexSearchFiles.
 */
private const val MAX_RESULTS: Int = 300
/**
 * Read once when the file's declarations are initialized; it drives case-insensitive path
 * comparison and the extra ignored directory names.
 */
private val IS_WINDOWS = System.getProperty("os.name").startsWith("Windows", ignoreCase = true)
/**
 * Directory names skipped in the recursive walk of listFiles on Windows, alongside the fixed
 * ignore set.
 */
private val SYSTEM_DIRS = setOf(
    "\$RECYCLE.BIN",
    "System Volume Information"
)

// ==== Public API ====

fun regexSearchFiles(
    cwd: Path,
    directoryPath: Path,
    regex: String,
    filePattern: String? = "*",
    clineIgnoreController: ClineIgnoreController? = null,
    maxResults: Int = MAX_RESULTS,
    maxFileSizeBytes: Long = 5 * 1024 * 1024, // 5 MB
    caseInsensitiveOnWindows: Boolean = true
): String {
    // Returns a message instead of throwing for a missing path or an invalid pattern. cwd is used
    // only to make result paths relative in the output.
    val dirPath = directoryPath
    if (!Files.exists(dirPath)) return "Search path does not exist: ${dirPath}"

    val glob = filePattern ?: "*"
    // The glob is matched against the file name only, so a pattern like "*.kt" selects by name at
    // any depth.
    val matcher = FileSystems.getDefault().getPathMatcher("glob:$glob")

    // 正则匹配模式 Kotlin Regex
    val regexOptions = mutableListOf<RegexOption>()
    // Case is ignored only on Windows and only when the flag is set; elsewhere the pattern is
    // case-sensitive unless it carries its own flags.
    if (caseInsensitiveOnWindows && System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) {
        regexOptions.add(RegexOption.IGNORE_CASE)
    }
    val searchRegex = try {
        Regex(regex, regexOptions.toSet())
    } catch (e: Exception) {
        return "Invalid regex pattern: ${e.message}"
    }

    val results = ArrayList<SearchResult>(minOf(maxResults, 256))

    // StopSearch thrown from searchSingleFile ends the walk early, and the results gathered so far
    // are kept.
    try {
        // 使用 Files.find 遍历，它是惰性流，无需手动栈
        Files.find(dirPath, Int.MAX_VALUE, java.util.function.BiPredicate<Path, java.nio.file.attribute.BasicFileAttributes> { p, attrs ->
            try {
                attrs.isRegularFile && matcher.matches(p.fileName)
            } catch (e: SecurityException) {
                false
            } catch (e: Exception) {
                false
            }
        }).use { stream -> // 自动关闭流
            stream.forEach { path ->
                searchSingleFile(results, maxResults, clineIgnoreController, maxFileSizeBytes, searchRegex, path)
            }
        }
    } catch (s: StopSearch) {

    } catch (e: java.io.UncheckedIOException) {
        // An unreadable directory ends the walk; the matches found so far are kept.
    }

    return if (results.isEmpty()) "No results found" else formatResults(results, cwd)
}

/**
 * Skips files that are denied, unsized, larger than maxFileSizeBytes or judged binary from their
 * first 16 KB. It then scans line by line and records each matching line with one line of context
 * on each side. Only if no single line matches does it search the whole text once for a match that
 * spans lines.
 */
private fun searchSingleFile(
    results: ArrayList<SearchResult>,
    maxResults: Int,
    clineIgnoreController: ClineIgnoreController?,
    maxFileSizeBytes: Long,
    searchRegex: Regex,
    path: Path
) {
    // The limit is checked before any reading, so the first file visited after the list filled
    // ends the walk.
    if (results.size >= maxResults) {
        throw StopSearch()
    }
    if (clineIgnoreController != null && !clineIgnoreController.validateAccess(path)) {
        return
    }
    val size: Long = try {
        Files.size(path)
    } catch (e: Exception) {
        return
    }
    if (size > maxFileSizeBytes) return
    val head: ByteArray = try {
        // The sample is at most 16 KB, or less for a smaller file; a 0-byte file gives an empty
        // sample and is treated as text.
        val toRead = minOf(size, 16 * 1024).toInt()
        Files.newInputStream(path).use { ins -> ins.readNBytes(toRead) }
    } catch (e: Exception) {
        return
    }
    if (looksBinary(head, path)) return
    val charset = sniffCharset(head)
    try {
        Files.newBufferedReader(path, charset).use { br ->
            var hadMatch = false
            var prev: String? = null
            var lineNo = 0
            // A match waits for the next line as its after-context before it is recorded.
            var pending: ((List<String>) -> Unit)? = null
            while (true) {
                val line = br.readLine()
                // The pending closure from the previous match is run with this line as its
                // after-context. At end of file it gets an empty list, so a match on the last line
                // is still recorded.
                pending?.invoke(line?.let { listOf(it) } ?: emptyList())
                pending = null
                if (line == null) break
                lineNo++
                val m = searchRegex.find(line)
                if (m != null) {
                    hadMatch = true

                    val before = prev?.let { listOf(it) } ?: emptyList()
                    // The next line becomes the after-context once the main loop reads it, and the
                    // loop still tests it as its own line.
                    val matchLineNo = lineNo
                    // The match is recorded only when this closure runs, so two adjacent matching
                    // lines give two results, and the second line also appears as the first one's
                    // after-context.
                    pending = { after ->
                        results.add(
                            SearchResult(
                                filePath = path.toString(),
                                lineNumber = matchLineNo,
                                column = m.range.first + 1,
                                match = line,
                                beforeContext = before,
                                afterContext = after
                            )
                        )
                        if (results.size >= maxResults) {
                            throw StopSearch()
                        }
                    }
                }
                prev = line
            }

            // If there was no line-level match (e.g., multiline only), find the first overall match in the whole file
            if (!hadMatch) {
                // Safe single read for this fallback
                val text = try {
                    Files.readString(path, charset)
                } catch (e: Exception) {
                    ""
                }
                val m = searchRegex.find(text)
                if (m != null) {
                    val upto = text.substring(0, m.range.first)
                    val startLine = upto.count { it == '\n' } + 1
                    val lastNewline = upto.lastIndexOf('\n')
                    val col = if (lastNewline == -1) 0 else lastNewline + 1
                    val col0 = m.range.first - col + 1
                    results.add(
                        SearchResult(
                            filePath = path.toString(),
                            lineNumber = startLine,
                            column = col0,
                            match = m.value,
                            beforeContext = emptyList(),
                            afterContext = emptyList()
                        )
                    )
                    if (results.size >= maxResults) {
                        throw StopSearch()
                    }
                }
            }
        }

    } catch (_: AccessDeniedException) {
    } catch (_: SecurityException) {
    } catch (_: MalformedInputException) {
    } catch (_: Exception) {
    }
}

/**
 * A file is binary if its extension is in the fixed list, if its sample contains a zero byte, or
 * if more than 30% of its bytes are control characters. Tab, line feed and carriage return do not
 * count, and bytes of 128 and above count as printable.
 */
private fun looksBinary(head: ByteArray, path: Path): Boolean {
    val name = path.fileName?.toString()?.lowercase() ?: ""
    val binaryExt = setOf(
        "exe", "dll", "pdb", "bin", "dat", "obj", "lib", "class", "so", "dylib"
    )
    val ext = name.substringAfterLast('.', "")
    if (ext in binaryExt) return true
    if (head.isEmpty()) return false
    if (head.any { it == 0.toByte() }) return true
    var nonPrintable = 0
    for (b in head) {
        val c = b.toInt() and 0xFF
        when (c) {
            9, 10, 13 -> {}
            else -> if (c < 32 || c == 127) nonPrintable++
        }
    }
    // For example, 31 control bytes in a 100-byte sample give 0.31, which is above 0.30, so the
    // file is binary.
    val ratio = nonPrintable.toDouble() / head.size.toDouble()
    return ratio > 0.30
}


/**
 * A UTF-8 byte order mark selects UTF-8, and the UTF-16 marks select big- or little-endian UTF-16.
 * Without a mark, UTF-8 is chosen if the sample decodes strictly, otherwise the platform default.
 */
private fun sniffCharset(head: ByteArray): Charset {
    // Very light BOM sniffing
    if (head.size >= 3 && head[0] == 0xEF.toByte() && head[1] == 0xBB.toByte() && head[2] == 0xBF.toByte()) {
        return StandardCharsets.UTF_8
    }
    if (head.size >= 2) {
        if (head[0] == 0xFE.toByte() && head[1] == 0xFF.toByte()) return StandardCharsets.UTF_16BE
        if (head[0] == 0xFF.toByte() && head[1] == 0xFE.toByte()) return StandardCharsets.UTF_16LE
    }
    // Prefer UTF-8 if valid; otherwise platform default
    return try {
        // A fresh decoder reports malformed input by throwing, which is what sends the fallback to
        // the platform default.
        StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(head))
        StandardCharsets.UTF_8
    } catch (_: Exception) {
        Charset.defaultCharset()
    }
}

/**
 * Returns at most maxResults project-relative paths, deduplicated by the set. A query with a "/"
 * after its first character is split into a directory and a name fragment, so "src/ut" searches
 * names containing "ut" anywhere under basePath/src. Any other query first takes exact file-name
 * matches, then names containing it, case-insensitively.
 */
fun searchFiles(
    project: Project,
    query: String,
    maxResults: Int = 100,
): List<String> = runReadAction {
    val results = mutableSetOf<String>()
    val clineIgnoreController = project.service<ClineIgnoreController>()
    val scope = GlobalSearchScope.projectScope(project)

    val lastSlashIndex = query.lastIndexOf('/')
    if (lastSlashIndex > 0) {
        val pathPrefix = query.substring(0, lastSlashIndex)
        val queryPart = query.substring(lastSlashIndex + 1)

        project.basePath?.let { basePath ->
            val targetDir = Paths.get(basePath, pathPrefix).toFile()
            if (targetDir.exists() && targetDir.isDirectory) {
                LocalFileSystem.getInstance().findFileByPath(targetDir.absolutePath)?.let { virtualDir ->
                    VfsUtilCore.iterateChildrenRecursively(virtualDir, null) { file ->
                        if (results.size >= maxResults) return@iterateChildrenRecursively false
                        // The starting directory itself is excluded. Returning false once the set
                        // is full stops the recursive walk.
                        if (file != virtualDir && file.name.contains(queryPart, ignoreCase = true)) {
                            addFileResult(results, maxResults, clineIgnoreController, project, file)
                        }
                        true
                    }
                }
            }
        }
    } else {
        // 首先搜索完全匹配的文件
        FilenameIndex.getVirtualFilesByName(query, scope).forEach { file ->
            addFileResult(results, maxResults, clineIgnoreController, project, file)
        }

        // 搜索部分匹配的文件
        if (results.size < maxResults) {
            // Each indexed name is passed to matchFileNames, whose false return stops the
            // enumeration once the limit is reached.
            @Suppress("DEPRECATION")
            FilenameIndex.processAllFileNames({ fileName ->
                matchFileNames(results, maxResults, query, scope, clineIgnoreController, project, fileName)
            }, scope, null)
        }
    }

    results.take(maxResults)
}

/**
 * Adds nothing when the set is full, the controller denies the path, the project has no basePath,
 * or the path cannot be made relative to it. Directories get a trailing "/".
 */
private fun addFileResult(
    results: MutableSet<String>,
    maxResults: Int,
    clineIgnoreController: ClineIgnoreController,
    project: Project,
    file: VirtualFile
) {
    if (results.size >= maxResults) return
    val filePath = file.path
    if (!clineIgnoreController.validateAccess(filePath)) return

    val basePath = project.basePath ?: return
    try {
        val relativePath = Paths.get(basePath)
            .relativize(Paths.get(file.path))
            .toString()
            .replace('\\', '/')

        results.add(if (file.isDirectory) "$relativePath/" else relativePath)
    } catch (_: Exception) {
        // Ignore files that can't be relativized
    }
}

private fun matchFileNames(
    results: MutableSet<String>,
    maxResults: Int,
    query: String,
    scope: GlobalSearchScope,
    clineIgnoreController: ClineIgnoreController,
    project: Project,
    fileName: String
): Boolean {
    // Exact matches were added by the caller already, so a name equal to the query is skipped
    // here.
    if (results.size >= maxResults) return false

    // 如果文件名包含查询字符串，则找到该文件
    if (fileName.contains(query, ignoreCase = true) && fileName != query) {
        FilenameIndex.getVirtualFilesByName(fileName, scope).forEach { file ->
            addFileResult(results, maxResults, clineIgnoreController, project, file)
        }
    }

    return true
}

/**
 * Compares segment by segment. At the first differing segment, a path that ends there comes before
 * one that goes deeper, so "z.txt" sorts before "a/b.txt". Otherwise segments compare ignoring
 * case. A trailing "/" gives an empty last segment, so "src/" sorts before "src/main.kt". When one
 * path is a prefix of the other, the shorter comes first.
 */
private fun comparePaths(a: String, b: String): Int {
    val aParts = a.split("/")
    val bParts = b.split("/")
    for (i in 0 until minOf(aParts.size, bParts.size)) {
        if (aParts[i] != bParts[i]) {
            if (i + 1 == aParts.size && i + 1 < bParts.size) return -1
            if (i + 1 == bParts.size && i + 1 < aParts.size) return 1
            return aParts[i].compareTo(bParts[i], ignoreCase = true)
        }
    }
    return aParts.size - bParts.size
}
