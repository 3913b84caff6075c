/*
 * Stores each task as a JSON file under the config tasks directory, while the platform persists
 * only the ordered id set in index.xml. putTask writes the file before adding the id. getTasks
 * returns tasks in index order and skips any id whose file is missing or cannot be parsed. None of
 * these methods takes a lock.
 */
package cn.lordario.kilo.jetbrains.config

import cn.lordario.kilo.jetbrains.common.Task
import com.google.gson.Gson
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText

@State(
    name = "coderider-kilo.TaskStorage",
    storages = [Storage(value = "coderider-kilo/tasks/index.xml")]
)
class TaskStorage : PersistentStateComponent<TaskStorage.TaskIndex> {

    /**
     * LinkedHashSet keeps insertion order, which getTasks follows.
     */
    class TaskIndex {
        @Volatile
        var taskIds: MutableSet<String> = LinkedHashSet()
    }

    private val taskDir = PathManager.getConfigPath() + "/tasks"

    private var index = TaskIndex()
    private val gson = Gson()

    override fun getState(): TaskIndex = index
    override fun loadState(state: TaskIndex) { index = state }

    /**
     * Creates the tasks directory on first use, even for reads. For example, id abc maps to
     * tasks/abc.json.
     */
    private fun getTaskFile(id: String): File {
        val dir = File(taskDir)
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "$id.json")
    }

    fun getTasks(): Map<String, Task> {
        val result = LinkedHashMap<String, Task>()
        for (id in index.taskIds) {
            getTask(id)?.let { result[id] = it }
        }
        return result
    }

    fun getTask(id: String): Task? {
        val file = getTaskFile(id)
        if (!file.exists()) return null
        return try {
            gson.fromJson(file.readText(), Task::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Answers from the index alone, so an id counts even if its file is gone.
     */
    fun tasksEmpty(): Boolean = index.taskIds.isEmpty()

    fun putTask(task: Task) {
        val id = task.taskId
        val file = getTaskFile(id)
        file.parentFile.mkdirs()
        // Overwrites any existing file for the same id. Adding an id that is already in the set
        // leaves its position unchanged.
        file.writeText(gson.toJson(task))
        index.taskIds.add(id)
    }

    fun containsTask(id: String): Boolean {
        return id in index.taskIds
    }

    fun removeTask(id: String) {
        val file = getTaskFile(id)
        if (file.exists()) file.delete()
        index.taskIds.remove(id)
    }

    /**
     * Deletes each indexed file before emptying the set, so ids whose file was already missing are
     * still cleared.
     */
    fun removeAll() {
        for (id in index.taskIds) {
            val file = getTaskFile(id)
            if (file.exists()) file.delete()
        }
        index.taskIds.clear()
    }

    companion object {
        fun getInstance(): TaskStorage =
            ApplicationManager.getApplication().service<TaskStorage>()
    }
}
