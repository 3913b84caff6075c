/*
 * Persists per-user memory entries as an application service, filing each MemoryInfo by category
 * inside a scope keyed by the configured server host and user id. Every accessor rebuilds that key
 * from CockpitConfiguration at call time, so changing server or account changes which scope is
 * read and written. Writers either upsert one category or replace a whole scope along with its
 * chat and loom flags. Readers filter entries by their own chat or loom flag, and the companion
 * turns the categories still active into prompt text blocks.
 */
package cn.lordario.kilo.jetbrains.config

import cn.lordario.kilo.jetbrains.composer.prompts.MemoryInfo

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.XMap

import java.util.concurrent.ConcurrentHashMap

@State(name = "coderider-kilo.UserMemoryStorage", storages = [Storage("coderider-kilo/memory.xml")])
class UserMemoryStorage : PersistentStateComponent<UserMemoryStorage.UserMemoryState> {

  private var state = UserMemoryState()

  /**
   * Read once when the service is constructed; nothing in this class reads it.
   */
  val platformType = ApplicationNamesInfo.getInstance().fullProductName

  companion object {

    //memory 类型，用户信息配置，用户交互偏好，用户技术项目偏好，用户其他偏好
    val categoryList =
        listOf(
            "user_info_config",
            "user_interaction_prefer_style",
            "user_technical_project_pattern",
            "user_other_preference"
        )

    val memoryToolDescMap = mapOf(
        "user_info_config" to """
          |- user_info_config
        """.trimMargin(),
        "user_interaction_prefer_style" to """
          |- user_interaction_prefer_style
        """.trimMargin(),
        "user_technical_project_pattern" to """
          |- user_technical_project_pattern
        """.trimMargin(),
        "user_other_preference" to """
          |- user_other_preference
        """.trimMargin(),
    )

    val memoryCategoryDescMap = mapOf(
        "user_info_config" to """
          |- **user_info_config**
          |  - User personal information and profiles ,name, role, or team information,Working hours, timezone, or availability patterns
          |  - Project ownership or responsibility areas
          |  - Commonly used configuration preferences (editor settings, formatting preferences)
        """.trimMargin(),
        "user_interaction_prefer_style" to """
          |- **user_interaction_prefer_style**
          |  - Communication methods, styles(Concise vs detailed explanations), and languages(e.g., English, Chinese, etc.).    
          |  - Preferred response formats (code examples, step-by-step guides, etc.)
          |  - Feedback patterns and learning preferences
        """.trimMargin(),
        "user_technical_project_pattern" to """
          |- **user_technical_project_pattern**
          |  - Programming languages,technology stack frequently used
          |  - Frameworks, libraries, and tools regularly mentioned,
          |  - Development environment setup (IDE, terminal, OS)
          |  - Code architecture, technical philosophy or coding patterns.
          |  - Testing frameworks and methodologies,deployment and CI/CD preferences
        """.trimMargin(),
        "user_other_preference" to """
          |- **user_other_preference**: 
          |  - User other misc preferences not mentioned above
          |  - Problem-solving approaches
          |  - Documentation preferences
          |  - Debugging strategies
          |  - Performance optimization priorities
          |  - Other user preferences and habits not covered above.
        """.trimMargin()
    )

    fun getInstance(): UserMemoryStorage {
      // A missing service is turned into an exception carrying the classloader and client id, so
      // callers never get null.
      return ApplicationManager.getApplication().getService(UserMemoryStorage::class.java)
          ?: throw RuntimeException("Cannot find service ${UserMemoryStorage::class.java.name} (classloader=${UserMemoryStorage::class.java.classLoader}, client=${ClientId.currentOrNull})")
    }

    fun getMemoryToolDesc(): String {
      // Blocks are separated by a blank line; each category comes from categoryList, which every
      // key in both maps covers, so the empty-string fallback is not reached through this path.
      return getInstance().getActiveUserMemoryCategory().joinToString("\n\n") { category ->
        memoryToolDescMap[category] ?: ""
      }
    }

    fun getMemoryCategoryDesc(): String {
      return getInstance().getActiveUserMemoryCategory().joinToString("\n\n") { category ->
        memoryCategoryDescMap[category] ?: ""
      }
    }
  }

  override fun getState(): UserMemoryState {
    return state
  }

  /**
   * Swaps in the deserialized state wholesale; scopes created before loading are dropped.
   */
  override fun loadState(state: UserMemoryState) {
    this.state = state
  }


  /**
   * @return 当前用户的所有记忆
   */
  fun getMemories(): MutableMap<String, MemoryInfo> {
    val userId = getUserId()
    // Creates and stores an empty scope on first access, so the returned map is live and edits to
    // it persist.
    return this.state.memoryScope.computeIfAbsent(userId) { UserMemoryScope() }.memoryState
  }

  fun getUserMemoryState(): UserMemoryScope {
    val userId = getUserId()
    return this.state.memoryScope.computeIfAbsent(userId) { UserMemoryScope() }
  }

  /**
   * 获取当前用户的指定分类的记忆
   */
  fun getMemory(category: String): MemoryInfo? {
    val userId = getUserId()
    // Unlike getMemories, this lookup never creates a scope; an unknown user or category yields
    // null.
    return this.state.memoryScope[userId]?.memoryState?.get(category)
  }

  //记忆存储 分类映射
  fun putMemory(memoryInfo: MemoryInfo) {
    val userId = getUserId()
    val userMemoryScope = this.state.memoryScope.computeIfAbsent(userId) { UserMemoryScope() }
    // A second memory with the same category overwrites the first.
    userMemoryScope.memoryState[memoryInfo.category] = memoryInfo
  }

  //全量更新
  fun putMemories(memories: MutableMap<String, MemoryInfo>, chat: Boolean, loom: Boolean) {
    val userId = getUserId()
    // Replaces the whole scope, discarding earlier entries, and always marks everOpen true.
    this.state.memoryScope.compute(userId) { _, _ ->
      UserMemoryScope(memories, chat, loom, true)
    }
  }

  fun isIllegalCategory(category: String): Boolean {
    // Matching is exact and case-sensitive against the four fixed names.
    return !categoryList.contains(category)
  }

  fun getChatMemory(): List<MemoryInfo>? {
    val memoryOpen = CockpitConfiguration.getInstance().state.memoryOpen
    if (memoryOpen) {
      // Null when the user has no scope yet, an empty list when no entry has chat set; null also
      // when memory is globally switched off.
      return this.state.memoryScope[getUserId()]?.memoryState?.values?.filter { it.chat }?.toList()
    }
    return null
  }

  fun getLoomMemory(): List<MemoryInfo>? {
    val memoryOpen = CockpitConfiguration.getInstance().state.memoryOpen
    if (memoryOpen) {
      return this.state.memoryScope[getUserId()]?.memoryState?.values?.filter { it.loom }?.toList()
    }
    return null
  }

  fun getActiveUserMemoryCategory(): List<String> {
    // Starts from every category and removes only those with a stored entry whose loom is false,
    // so categories never stored stay active. Example: only user_info_config stored with loom
    // false yields the other three.
    val activeUserMemory = categoryList.toMutableList()
    this.state.memoryScope[getUserId()]?.memoryState?.forEach {
      if (!it.value.loom) {
        activeUserMemory.remove(it.key)
      }
    }
    return activeUserMemory
  }

  fun putUserEverOpenMemory(everOpen: Boolean) {
    val currentScope = this.state.memoryScope.computeIfAbsent(getUserId()) { UserMemoryScope() }
    // Once true it stays true; passing false later has no effect.
    if (!currentScope.everOpen) {
      currentScope.everOpen = everOpen
    }
  }

  fun userChatProjectMemoryState(): Boolean {
    val userMemoryState = getUserMemoryState()
    // A new scope defaults chat and loom to true, so a first-time user reads true.
    return userMemoryState.chat
  }

  fun userLoomProjectMemoryState(): Boolean {
    val userMemoryState = getUserMemoryState()
    return userMemoryState.loom
  }

  private fun getUserId(): String {
    // Example: host "h" and user id "42" give key "h:42", so the same user id on another server
    // gets a separate scope.
    return CockpitConfiguration.getInstance().state.let {
      "${it.coderiderServerHost}:${it.userId}"
    }
  }

  /**
   *userId -> {"chat":true,"loom":true,"memoryState":{}
   */
  class UserMemoryState(
      @XMap(entryTagName = "userMemory", keyAttributeName = "userId")
      var memoryScope: MutableMap<String, UserMemoryScope> = ConcurrentHashMap(),
  )

  /**
   * {"chat":true, "loom":true, "memoryState":{}}
   */
  class UserMemoryScope(
      @XMap(entryTagName = "memory", keyAttributeName = "category")
      var memoryState: MutableMap<String, MemoryInfo> = ConcurrentHashMap(),

      @Attribute("chat")
      var chat: Boolean = true,

      @Attribute("loom")
      var loom: Boolean = true,

      @Attribute("everOpen")
      var everOpen: Boolean = false
  )
}
