/*
 * Keeps the per-category user memories and the project memory in step between local storage, the
 * settings webview and a remote client. sendMemories builds one "userMemories" message with an
 * entry for every category in UserMemoryStorage.categoryList, plus a project entry that reads its
 * content from the project's base path. postUserMemory and syncMemoryFromCloud change local state
 * first and then call sendMemories, so the webview always redraws from what is stored.
 * syncMemoryToCloud only reads state and uploads it. Each public method catches any Throwable and
 * reports the failure to the webview instead of throwing.
 */
package cn.lordario.kilo.jetbrains.editor.settings

import cn.lordario.kilo.jetbrains.client.GetUserMemoryReq
import cn.lordario.kilo.jetbrains.client.UpsertUserMemoryReq
import cn.lordario.kilo.jetbrains.client.getCoderiderClient
import cn.lordario.kilo.jetbrains.common.MessageTip
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.prompts.MemoryInfo
import cn.lordario.kilo.jetbrains.composer.prompts.getProjectMemoryContent
import cn.lordario.kilo.jetbrains.composer.prompts.updateProjectMemoryContent
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.UserMemoryStorage
import cn.lordario.kilo.jetbrains.utils.sendToWebview

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser

import java.util.concurrent.ConcurrentHashMap

class MemoryManager(
    val project: Project,
    val browser: JBCefBrowser
) {

    private val userMemoryStorage = UserMemoryStorage.getInstance()
    /**
     * Category key for the project memory. It is kept apart from categoryList, and in cloud
     * records it marks the single entry that carries the project-wide loom/chat flags.
     */
    private val projectCategory = "project_overview"

    fun sendMemories() {
        val userMemories = JsonObject()
        try {
            // The id is the category's position in categoryList as a string; for example, the
            // third category gets "2".
            UserMemoryStorage.categoryList.forEachIndexed { index, category ->
                val memory = userMemoryStorage.getMemory(category)
                if(memory == null) {
                    // 默认两个模式都打开
                    val memoryObj = JsonObject().apply {
                        addProperty("id", index.toString())
                        addProperty("category", category)
                        addProperty("content", "")
                        addProperty("createdAt", "")
                        addProperty("updatedAt", "")
                        addProperty("source", "auto")
                        addProperty("memory_loom_mode", 1)
                        addProperty("memory_chat_mode", 1)
                    }
                    userMemories.add(category, memoryObj)
                    // Acts as a continue: a category with nothing stored gets only the placeholder
                    // and never reaches the stored-memory branch below.
                    return@forEachIndexed
                }
                val memoryObj = JsonObject().apply {
                    addProperty("id", index.toString())
                    addProperty("category", category)
                    addProperty("content", memory.content)
                    if(memory.tags.isNotBlank()) {
                        // Tags are stored as one comma-separated string and at most the first
                        // three are sent; for example, "a,b,c,d" becomes ["a","b","c"]. The minOf
                        // bound keeps subList in range when there are fewer than three tags. Parts
                        // are not trimmed.
                        val tagList = memory.tags.split(",")
                        add("tags", Gson().toJsonTree(tagList.subList(0, minOf(3, tagList.size))).asJsonArray)
                    }
                    addProperty("createdAt", "")
                    addProperty("updatedAt", "")
                    addProperty("source", "auto")
                    // Boolean modes go to the webview as 1/0 numbers rather than JSON booleans.
                    addProperty("memory_loom_mode", if(memory.loom) 1 else 0)
                    addProperty("memory_chat_mode", if(memory.chat) 1 else 0)
                }
                userMemories.add(category, memoryObj)
            }
            // 添加项目记忆
            val userMemoryState = userMemoryStorage.getUserMemoryState()
            userMemories.add(projectCategory, JsonObject().apply {
                // A fixed id, not an index into categoryList.
                addProperty("id", "4")
                addProperty("category", projectCategory)
                // A project without a base path is looked up with an empty path, and missing
                // content is sent as an empty string.
                val projectPath = project.basePath ?: ""
                val memoryContent = getProjectMemoryContent(projectPath) ?: ""
                addProperty("content", memoryContent)
                addProperty("createdAt", "")
                addProperty("updatedAt", "")
                addProperty("source", "auto")
                addProperty("memory_loom_mode", if(userMemoryState.loom) 1 else 0)
                addProperty("memory_chat_mode", if (userMemoryState.chat) 1 else 0)
            })
            val msgObj = JsonObject().apply {
                addProperty("type", "userMemories")
                add("memories", userMemories)
                // memoryEnabled comes from the global configuration, while memoryEverEnabled comes
                // from the memory storage state.
                addProperty("memoryEnabled", CockpitConfiguration.getInstance().state.memoryOpen)
                addProperty("memoryEverEnabled", userMemoryState.everOpen)
            }
            sendToWebview(msgObj, browser)
        } catch (e: Throwable) {
            val msgObj = JsonObject().apply {
                addProperty("type", "userMemories")
                add("memories", JsonObject())
            }
            sendToWebview(msgObj, browser)
        }
    }
    /**
     * Expects "category" at the top level of req and a "memory" object holding content and the two
     * mode fields; a missing "memory" throws and ends in the error tip.
     */
    fun postUserMemory(req: JsonObject) {
        try {
            val memoryObject = req["memory"].asJsonObject
            val category = req.safeAsString("category")
            // The project memory is not in categoryList. Its content goes through
            // updateProjectMemoryContent, and its flags are set directly on the shared state
            // object.
            if(category == projectCategory) {
                val userMemoryState = userMemoryStorage.getUserMemoryState()
                updateProjectMemoryContent(memoryObject.safeAsString("content") ?: "", project)
                // Modes are compared as strings: a missing value or "1" gives true, and anything
                // else, such as "0", gives false.
                userMemoryState.loom = (memoryObject.safeAsString("memory_loom_mode") ?: "1") == "1"
                userMemoryState.chat = (memoryObject.safeAsString("memory_chat_mode") ?: "1") == "1"
            } else if(category != null && category in UserMemoryStorage.categoryList) {
                // Reusing the stored entry keeps its tags, because only content and modes are
                // overwritten here.
                val memoryInfo = userMemoryStorage.getMemory(category) ?: MemoryInfo(category)
                memoryInfo.content =  memoryObject.safeAsString("content") ?: ""
                memoryInfo.loom = (memoryObject.safeAsString("memory_loom_mode") ?: "1") == "1"
                memoryInfo.chat = (memoryObject.safeAsString("memory_chat_mode") ?: "1") == "1"
                userMemoryStorage.putMemory(memoryInfo)
            }

            // Resends the full list so the webview shows the stored state before the tip appears.
            sendMemories()
            val msgObj = MessageTip(
                type = "info",
                message = getMessage("memory.setting.card.update.success")
            )
            sendToWebview(msgObj, project)
        } catch (e: Throwable) {
            val msgObj = MessageTip(
                type = "error",
                message = getMessage("memory.setting.card.update.failed")
            )
            sendToWebview(msgObj, project)
        }
    }

    fun syncMemoryToCloud() {
        try {
            // Sends one upsert per stored memory. userId.toInt() throws on a non-numeric id, and a
            // failure partway through stops the loop after earlier uploads have already gone out.
            userMemoryStorage.getMemories().values.forEach {
                getCoderiderClient().postUpsertUserMemory(
                    req = CockpitConfiguration.getInstance().state.userId?.let { userId ->
                        UpsertUserMemoryReq(
                            userId = userId.toInt(),
                            memoryType = it.category,
                            platformType = userMemoryStorage.platformType,
                            memoryTag = it.tags,
                            memoryLoomMode = it.loom,
                            memoryChatMode = it.chat,
                            memoryContent = it.content
                        )
                    }
                )
            }

            // 同步项目记忆
            val userMemoryState = userMemoryStorage.getUserMemoryState()
            // The project record carries only the loom/chat flags; its tags and content are sent
            // empty.
            getCoderiderClient().postUpsertUserMemory(
                req = CockpitConfiguration.getInstance().state.userId?.let { userId ->
                    UpsertUserMemoryReq(
                        userId = userId.toInt(),
                        memoryType = projectCategory,
                        platformType = userMemoryStorage.platformType,
                        memoryTag = "",
                        memoryLoomMode = userMemoryState.loom,
                        memoryChatMode = userMemoryState.chat,
                        memoryContent = ""
                    )
                }
            )
            val msgObj = MessageTip(
                type = "info",
                message = getMessage("memory.setting.card.push.success")
            )
            sendToWebview(msgObj, project)
        } catch (_: Throwable) {
            val msgObj = MessageTip(
                type = "error",
                message = getMessage("memory.setting.card.push.failed")
            )
            sendToWebview(msgObj, project)
        }
    }

    fun syncMemoryFromCloud() {
        try {
            val memories = getCoderiderClient().getUserMemory(
                req = CockpitConfiguration.getInstance().state.userId?.let { userId ->
                    GetUserMemoryReq(
                        userId = userId.toInt(),
                        platformType = userMemoryStorage.platformType
                    )
                }
            )
            // Built from cloud records only, so local categories that the cloud does not return
            // are absent from this map.
            val newUserMemories = ConcurrentHashMap<String, MemoryInfo>()
            // Both flags stay true unless a project_overview record arrives; if several arrive,
            // the last one wins.
            var chatEnable: Boolean = true
            var loomEnable: Boolean = true
            memories.forEach {
                if(it.memoryType == projectCategory) {
                    loomEnable = it.memoryLoomMode
                    chatEnable = it.memoryChatMode
                } else {
                    // A repeated memoryType overwrites the earlier record, so the last one
                    // returned is kept.
                    newUserMemories[it.memoryType] = MemoryInfo(
                        category = it.memoryType,
                        tags = it.memoryTag,
                        content = it.memoryContent,
                        chat = it.memoryChatMode,
                        loom = it.memoryLoomMode
                    )
                }
            }
            // Stores the rebuilt map together with the project flags, then resends everything to
            // the webview.
            userMemoryStorage.putMemories(newUserMemories, chatEnable, loomEnable)
            sendMemories()
            val msgObj = MessageTip(
                type = "info",
                message = getMessage("memory.setting.card.pull.success")
            )
            sendToWebview(msgObj, project)
        } catch (e: Throwable) {
            val msgObj = MessageTip(
                type = "error",
                message = getMessage("memory.setting.card.pull.failed")
            )
            sendToWebview(msgObj, project)
        }
    }

    /**
     * Returns null for an absent key or a JSON null. Otherwise it uses asString, which throws on
     * objects and arrays; callers' catch blocks turn that into an error tip.
     */
    private fun JsonObject.safeAsString(key: String): String? {
        val value = this[key] ?: return null
        if (value.isJsonNull) {
            return null
        } else {
            return value.asString
        }
    }
}
