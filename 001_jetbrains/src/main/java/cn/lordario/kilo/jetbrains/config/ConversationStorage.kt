/*
 * Persists conversations as one JSON file each under the IDE config directory. The platform stores
 * only the set of ids, in an XML index, through PersistentStateComponent. Saving writes the file
 * first and then records the id. Reading walks the index in insertion order and skips any id whose
 * file is missing or fails to parse. The mutating methods, and the copy of ids taken when listing,
 * lock on the service instance.
 */
package cn.lordario.kilo.jetbrains.config

import cn.lordario.kilo.jetbrains.common.Conversation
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
    name = "coderider-kilo.ConversationStorage",
    storages = [Storage(value = "coderider-kilo/conversations/index.xml")]
)
class ConversationStorage : PersistentStateComponent<ConversationStorage.ConversationIndex> {

    /**
     * The platform serializes this to index.xml through getState. LinkedHashSet keeps ids in
     * first-save order, and saving an id again leaves its position unchanged.
     */
    class ConversationIndex {
        @Volatile
        var conversationIds: MutableSet<String> = LinkedHashSet()
    }

    private val conversationDir = PathManager.getConfigPath() + "/conversations"

    private var index = ConversationIndex()
    private val gson = Gson()

    override fun getState(): ConversationIndex = index
    override fun loadState(state: ConversationIndex) { index = state }

    /**
     * Creates the directory on first use, even for reads. For example, id abc maps to
     * conversations/abc.json.
     */
    private fun getConversationFile(id: String): File {
        val dir = File(conversationDir)
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "$id.json")
    }

    val conversations: Map<String, Conversation> get() {
        val result = LinkedHashMap<String, Conversation>()
        // Copies the ids under the lock so that concurrent put or remove calls cannot disturb the
        // loop. The files themselves are read outside the lock.
        for (id in synchronized(this) { index.conversationIds.toList() }) {
            getConversation(id)?.let { result[id] = it }
        }
        return result
    }

    fun getConversation(id: String): Conversation? {
        val file = getConversationFile(id)
        if (!file.exists()) return null
        return try {
            gson.fromJson(file.readText(), Conversation::class.java)
        } catch (e: Exception) {
            null
        }
    }

    // A conversation is empty when none of its messages has text, display text or a command type
    private fun isEmptyConversation(conversation: Conversation): Boolean {
        if (conversation.messages.isNotEmpty()) {
            val allEmpty = conversation.messages.values.all { message ->
                message.text.isNullOrBlank() &&
                        message.displayText.isNullOrBlank() &&
                        message.commandType.isNullOrBlank()
            }
            if (!allEmpty) return false
        }
        return true
    }

    @Synchronized
    fun putConversation(conversation: Conversation) {
        // An empty conversation is neither written nor indexed, so a file already stored under
        // that id stays as it was.
        if (isEmptyConversation(conversation)) return
        val id = conversation.conversationId
        val file = getConversationFile(id)
        file.parentFile.mkdirs()
        file.writeText(gson.toJson(conversation))
        index.conversationIds.add(id)
    }

    fun containsConversation(id: String): Boolean {
        // Checks only the index, without the lock, and does not look at the file on disk.
        return id in index.conversationIds
    }

    @Synchronized
    fun removeConversation(id: String) {
        val file = getConversationFile(id)
        if (file.exists()) file.delete()
        index.conversationIds.remove(id)
    }

    @Synchronized
    fun removeAll() {
        // Deletes files while looping over a copy of the ids, then clears the set.
        for (id in index.conversationIds.toList()) {
            val file = getConversationFile(id)
            if (file.exists()) file.delete()
        }
        index.conversationIds.clear()
    }

    companion object {
        fun getInstance(): ConversationStorage =
            ApplicationManager.getApplication().service<ConversationStorage>()
    }
}
