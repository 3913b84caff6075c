/*
 * Keeps DiffVirtualFile instances in memory, one per path, so repeated diff requests for the same
 * path reuse one file object. getOrCreate creates or refreshes entries, findFileByPath and get
 * read the same map, and deleteFile removes an entry. The file system reports itself read-only,
 * and creating or copying files throws.
 */
package cn.lordario.kilo.jetbrains.composer.service.diff

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFileSystem
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 简单的内存虚拟文件系统；实现 VirtualFileSystem
 * 完成其必要操作
 */
object DiffVirtualFileSystem : VirtualFileSystem() {

    /**
     * Maps each path to its diff file; the key function leaves the path unchanged, so lookups by
     * the raw path find the same entries.
     */
    private val cache = ConcurrentHashMap<String, DiffVirtualFile>()
    private val listeners = CopyOnWriteArrayList<VirtualFileListener>()

    private fun key(path: String): String = path

    /**
     * compute runs atomically for the key, so concurrent calls for one path end with a single
     * instance; the lambda never returns null, which makes the !! below hold.
     */
    fun getOrCreate(
        path: String,
        originText: String,
        editedText: String,
        displayName: String,
        fileType: FileType,
        editType: EditType = EditType.MODIFY,
        vFile: VirtualFile? = null,
        hideButton: Boolean = false,
        isFinished: Boolean = true,
    ): DiffVirtualFile =
        cache.compute(key(path)) { _, existing ->
            if (existing == null) {
                DiffVirtualFile(
                    path,
                    originText,
                    editedText,
                    displayName,
                    diffFileType = fileType,
                    editType = editType,
                    vf = vFile,
                    hideButton = hideButton,
                    isFinished = isFinished,
                )
            } else {
                // Updating the existing object lets callers that already hold it see the new
                // values; filePath and the accept and reject callbacks keep their earlier values.
                existing.originText = originText
                existing.editedText = editedText
                existing.displayName = displayName
                existing.diffFileType = fileType
                existing.vf = vFile
                existing.hideButton = hideButton
                existing.editType = editType
                existing.isFinished = isFinished
                existing
            }
        }!!

    fun get(path: String): DiffVirtualFile? = cache[path]

    override fun getProtocol(): String = "coderider-diff"

    override fun findFileByPath(path: String): VirtualFile? {
        return cache[path]
    }

    override fun refresh(asynchronous: Boolean) {
        // no-op for memory FS
    }

    override fun addVirtualFileListener(listener: VirtualFileListener) {
        listeners.add(listener)
    }

    override fun removeVirtualFileListener(listener: VirtualFileListener) {
        listeners.remove(listener)
    }

    override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

    /**
     * Matches by identity rather than by path, so a different object registered for the same path
     * stays in the map.
     */
    override fun deleteFile(requestor: Any?, vFile: VirtualFile) {
        cache.values.removeIf { it === vFile }
    }

    override fun moveFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile) {
        // no-op
    }

    override fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String) {
        // no-op
    }

    override fun createChildFile(requestor: Any?, parent: VirtualFile, fileName: String): VirtualFile =
        throw UnsupportedOperationException()

    override fun createChildDirectory(requestor: Any?, parent: VirtualFile, dir: String): VirtualFile =
        throw UnsupportedOperationException()

    override fun copyFile(
        requestor: Any?,
        vFile: VirtualFile,
        newParent: VirtualFile,
        copyName: String,
    ): VirtualFile = throw UnsupportedOperationException()

    override fun isReadOnly(): Boolean = true
}
