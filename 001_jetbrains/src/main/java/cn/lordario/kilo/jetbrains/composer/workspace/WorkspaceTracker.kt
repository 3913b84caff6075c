/*
 * Keeps a set of normalized absolute paths under the project base path, seeded by a recursive
 * file-system walk at construction and kept current by a file listener. After every change it
 * converts the whole set to root-relative, slash-separated paths (directories end in "/") and
 * posts a "workspaceUpdated" message to the webview. The message is posted only if the provider
 * has a task id.
 */
package cn.lordario.kilo.jetbrains.composer.workspace

import cn.lordario.kilo.jetbrains.composer.ComposerProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileEvent
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFileMoveEvent
import com.intellij.openapi.vfs.VirtualFilePropertyEvent
import com.intellij.ui.jcef.JBCefBrowser
import java.nio.file.Paths
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tracks workspace files and sends updates to the webview.
 */
class WorkspaceTracker(
    private val project: Project,
    private val provider: ComposerProvider,
    private val browser: JBCefBrowser,
) : Disposable {

    /**
     * Concurrent set, so listener callbacks can modify it while another call is iterating it;
     * duplicates collapse.
     */
    private val filePaths = CopyOnWriteArraySet<String>()
    /**
     * When null, no scan is done and no updates are ever posted.
     */
    private val cwd: String? = project.basePath

    private val listener = object : VirtualFileListener {
        override fun fileCreated(event: VirtualFileEvent) {
            // Normalizing both sides stops ".." segments from defeating the prefix test;
            // Path.startsWith compares whole name elements, so /proj2 does not count as inside
            // /proj.
            if (cwd != null && !Paths.get(event.file.path).normalize().startsWith(Paths.get(cwd).normalize())) return
            addFilePath(event.file)
            workspaceDidUpdate()
        }

        override fun fileDeleted(event: VirtualFileEvent) {
            if (removeFilePath(event.file)) {
                workspaceDidUpdate()
            }
        }

        override fun fileMoved(event: VirtualFileMoveEvent) {
            // The old path is rebuilt from the old parent and the name, since event.file already
            // points to the new location.
            filePaths.remove(normalizeFilePath("${event.oldParent.path}/${event.fileName}", event.file.isDirectory))
            addFilePath(event.file)
            workspaceDidUpdate()
        }

        override fun propertyChanged(event: VirtualFilePropertyEvent) {
            fileRenamed(event)
        }

        fun fileRenamed(event: VirtualFilePropertyEvent) {
            // Only renames are handled; other property changes are ignored.
            if (event.propertyName == VirtualFile.PROP_NAME) {
                val parent = event.file.parent
                if (parent != null) {
                    // oldValue holds the previous name, giving the stale entry to drop.
                    filePaths.remove(normalizeFilePath("${parent.path}/${event.oldValue}", event.file.isDirectory))
                }
                addFilePath(event.file)
                workspaceDidUpdate()
            }
        }
    }

    init {
        // Registering with this as parent ties the listener's lifetime to the tracker.
        VirtualFileManager.getInstance().addVirtualFileListener(listener, this)
        populateFilePaths()
    }

    private fun populateFilePaths() {
        val root = cwd ?: return
        val rootDir = LocalFileSystem.getInstance().findFileByPath(root) ?: return
        // The lambda returns true so the walk continues into every child.
        VfsUtilCore.iterateChildrenRecursively(rootDir, null) { file ->
            addFilePath(file)
            true
        }
        workspaceDidUpdate()
    }

    private fun addFilePath(file: VirtualFile) {
        filePaths.add(normalizeFilePath(file.path, file.isDirectory))
    }

    private fun removeFilePath(file: VirtualFile?): Boolean {
        file ?: return false
        val normalized = normalizeFilePath(file.path, file.isDirectory)
        // Tries the stored form first, then the same path with a trailing slash.
        return filePaths.remove(normalized) || filePaths.remove("$normalized/")
    }

    private fun normalizeFilePath(path: String, isDirectory: Boolean): String {
        val absPath = if (cwd != null) {
            // Relative paths are joined to cwd and absolute ones kept, e.g. cwd /proj and
            // "a/../b.txt" become "/proj/b.txt".
            Paths.get(cwd).resolve(Paths.get(path)).normalize().toString()
        } else {
            path
        }
        return if (isDirectory && !absPath.endsWith("/")) "$absPath/" else absPath
    }

    private fun workspaceDidUpdate() {
        val root = cwd ?: return
        // The snapshot is taken now, before the message is queued.
        val relativePaths = filePaths.map { fullPath ->
            val rel = Paths.get(root).relativize(Paths.get(fullPath)).toString().replace('\\', '/')
            if (fullPath.endsWith("/")) "$rel/" else rel
        }

        // Posting is deferred to the UI thread; it is skipped if no task id exists then.
        ApplicationManager.getApplication().invokeLater {
            val taskId = provider.getTaskId()
            if (taskId != null) {
                provider.postMessageToWebview(
                    mapOf("type" to "workspaceUpdated", "filePaths" to relativePaths),
                    taskId,
                )
            }
        }
    }

    override fun dispose() {
        // The listener was registered with `this` as a Disposable parent, so it's
        // removed automatically.
    }
}
