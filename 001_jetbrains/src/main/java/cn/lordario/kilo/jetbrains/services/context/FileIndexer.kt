package cn.lordario.kilo.jetbrains.services.context

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * The project's recently active files, the chat page's "last active file list": the files open
 * when it starts, then every file opened or switched to, the most recent last, at most
 * [MAX_TRACKED_FILES].
 */
@Service(Service.Level.PROJECT)
class FileIndexer(private val project: Project) : Disposable {

    data class TrackedFile(val path: String, val document: Document, val language: String)

    private val files = LinkedHashMap<String, TrackedFile>()

    /**
     * By path, the least recently active first.
     */
    val trackedFiles: Map<String, TrackedFile>
        get() = synchronized(files) { LinkedHashMap(files) }

    init {
        FileEditorManager.getInstance(project).openFiles.forEach(::track)
        project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            override fun fileOpened(source: FileEditorManager, file: VirtualFile) = track(file)

            override fun selectionChanged(event: FileEditorManagerEvent) {
                event.newFile?.let(::track)
            }
        })
    }

    /**
     * Files without a document (binary, directories) are not tracked.
     */
    fun track(file: VirtualFile) {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        val language = getLanguageFromPath(file.path) ?: file.fileType.name
        synchronized(files) {
            files.remove(file.path)
            files[file.path] = TrackedFile(file.path, document, language)
            while (files.size > MAX_TRACKED_FILES) files.remove(files.keys.first())
        }
    }

    override fun dispose() {}

    companion object {
        const val MAX_TRACKED_FILES = 20
    }
}
