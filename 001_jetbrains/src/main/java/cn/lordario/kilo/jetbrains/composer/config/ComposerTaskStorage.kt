/*
 * Stores composer tasks as one JSON file per task under the IDE config directory, while the
 * platform persists only the set of task ids through the state component. Reads load task files
 * lazily into an in-memory map. Writes go into a per-file shared flow that keeps only the newest
 * JSON; a debounced coroutine writer then writes it through a temporary file and a move. Dispose
 * cancels the writers and synchronously flushes each flow's last value. Removal cancels the file's
 * writer before deleting the file.
 */
package cn.lordario.kilo.jetbrains.composer.config

import cn.lordario.kilo.jetbrains.composer.dto.HistoryItem
import cn.lordario.kilo.jetbrains.composer.dto.TaskInfo
import com.google.gson.Gson
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@State(
    name = "coderider-kilo.ComposerTaskStorage",
    storages = [Storage("coderider-kilo/coderider-composer/index.xml")]
)
class ComposerTaskStorage :
    PersistentStateComponent<ComposerTaskStorage.TaskIndex>, Disposable {


    /**
     * taskFile calls mkdirs on this directory every time, so it exists before any read or write.
     */
    private val taskDir: String = PathManager.getConfigPath() + "/coderider-composer-tasks"
    private val gson = Gson()
    /**
     * A file is written only after this many milliseconds pass with no newer content emitted for
     * it.
     */
    internal val DEBOUNCE_DELAY_MS = 1_000L

    class TaskIndex {
        @Volatile
        var taskIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    companion object {
        fun getInstance(): ComposerTaskStorage =
            service<ComposerTaskStorage>()

        val instance: ComposerTaskStorage
            @JvmName("instance") get() = getInstance()
    }

    private val taskMap = ConcurrentHashMap<String, TaskInfo>()
    /**
     * Holds each file's writer job so that removeTask can cancel a write that is still waiting out
     * its debounce delay.
     */
    private val pendingWrites = ConcurrentHashMap<File, Job>()
    private val debounceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val rw = ReentrantReadWriteLock()
    /**
     * Replaced wholesale by loadState when the platform restores the saved ids.
     */
    private var index = TaskIndex()

    override fun getState(): TaskIndex = index

    override fun loadState(state: TaskIndex) {
        index = state
    }

    override fun dispose() {
        // Captured before cancelling because cancellation runs the writers' completion handlers,
        // which remove these flows from fileFlows.
        val latest = fileFlows.mapNotNull { (file, flow) -> flow.replayCache.lastOrNull()?.let { file to it } }
        debounceScope.cancel()
        latest.forEach { (file, content) ->
            runCatching {
                runBlocking {
                    // Takes the same per-file mutex as the writer. runCatching keeps a failed
                    // flush from stopping the flushes of other files.
                    fileMutex.computeIfAbsent(file) { Mutex() }.withLock { doAtomicWrite(file, content) }
                }
            }
        }
    }


    fun getTasks(): Map<String, TaskInfo> {
        lazyLoadMissing()           // fill whatever is missing
        // Returns a copy, so callers never see later changes to the cache.
        return taskMap.toMap()
    }

    val historyItemList: List<HistoryItem> get() {
        return getTasks().values.map { it.historyItem }
    }

    /**
     * On a cache miss the task is read from disk and cached. A missing or unparsable file yields
     * null and is not cached.
     */
    fun getTask(id: String): TaskInfo? =
        taskMap[id] ?: getTaskInternal(id)?.also { taskMap[id] = it }

    /**
     * The map and the index update at once; the disk write is deferred by the debounce.
     */
    fun putTask(taskInfo: TaskInfo) {
        val id = taskInfo.historyItem.id
        taskMap[id] = taskInfo
        index.taskIds.add(id)
        val file = taskFile(id)
        val s = gson.toJson(taskInfo)
        atomicWrite(file, s)
    }

    fun removeTask(id: String) {
        // Cancelling first stops a pending debounced write from recreating the file after it is
        // deleted. Dropping the flow makes the next putTask start a fresh writer.
        pendingWrites.remove(taskFile(id))?.cancel()
        fileFlows.remove(taskFile(id))
        taskFile(id).delete()
        taskMap.remove(id)
        index.taskIds.remove(id)
    }

    private fun lazyLoadMissing() {
        // This is a count-only shortcut: with 3 ids and 3 cached tasks, nothing is loaded. Ids
        // whose files fail to load are retried on every call.
        if (taskMap.size >= index.taskIds.size) return
        index.taskIds.minus(taskMap.keys).forEach { id ->
            getTaskInternal(id)?.let { taskMap[id] = it }
        }
    }

    private fun getTaskInternal(id: String): TaskInfo? {
        val file = taskFile(id)
        if (!file.exists()) return null
        // Any read or JSON error becomes null.
        return runCatching {
            gson.fromJson(file.readText(), TaskInfo::class.java)
        }.getOrNull()
    }

    private fun taskFile(id: String): File {
        val dir = File(taskDir).apply { mkdirs() }
        return File(dir, "$id.json")
    }


    fun getTaskFileSize(id: String): Long {
        val file = taskFile(id)
        return if (file.exists()) file.length() else 0L
    }


    private val fileFlows = ConcurrentHashMap<File, MutableSharedFlow<String>>()
    private fun atomicWrite(target: File, content: String) {

        // One flow and one writer coroutine per file; computeIfAbsent starts a writer only when no
        // flow is cached for the file.
        // With a one-slot buffer that drops the oldest value, tryEmit never suspends and only the
        // newest JSON waits to be written.
        val flow = fileFlows.computeIfAbsent(target) {
            MutableSharedFlow<String>(
                replay = 1,
                extraBufferCapacity = 0,
                onBufferOverflow = BufferOverflow.DROP_OLDEST
            ).also { flow -> startWriter(target, flow) }
        }

        flow.tryEmit(content)
    }

    private fun startWriter(target: File, flow: MutableSharedFlow<String>) {
        val job = debounceScope.launch {
            flow
                .debounce(DEBOUNCE_DELAY_MS)
                .collect { latest ->
                    val mutex = fileMutex.computeIfAbsent(target) { Mutex() }
                    mutex.withLock { doAtomicWrite(target, latest) }
                }
        }
        pendingWrites[target] = job
        job.invokeOnCompletion {
            // The two-argument remove deletes the entry only while it still maps to this job or
            // flow, so a newer writer's entries survive.
            pendingWrites.remove(target, job)
            fileFlows.remove(target, flow)
        }
    }

    internal fun doAtomicWrite(target: File, content: String) {
        // The temporary file sits beside the target, so the move stays within one directory.
        val tmpPath = File("${target.absolutePath}.tmp").toPath()
        try {
            FileChannel.open(
                tmpPath,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING
            ).use { ch ->
                ch.write(ByteBuffer.wrap(content.toByteArray()))
                // Flushes the content and file metadata to the device before the move makes the
                // new content visible.
                ch.force(true)
            }
            try {
                Files.move(
                    tmpPath,
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // Falls back to a plain replacing move where the filesystem cannot move
                // atomically.
                Files.move(tmpPath, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: Exception) {
            // Removes the partial temporary file, then rethrows the exception to the caller.
            tmpPath.toFile().delete()
            throw e
        }
    }

    /**
     * Holds one mutex per file, shared by the writer and dispose, so two writes to the same file
     * never interleave.
     */
    private val fileMutex = ConcurrentHashMap<File, Mutex>()
}
