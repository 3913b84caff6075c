package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.common.CommandState
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.dto.AssistantMessageContent
import cn.lordario.kilo.jetbrains.composer.dto.ClineConversationMessage
import cn.lordario.kilo.jetbrains.composer.dto.ClineSay
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock
import cn.lordario.kilo.jetbrains.composer.event.EventEmitter
import cn.lordario.kilo.jetbrains.composer.event.TaskEvent
import cn.lordario.kilo.jetbrains.composer.prompts.ComposerPrompter
import cn.lordario.kilo.jetbrains.composer.prompts.createProjectMemory
import cn.lordario.kilo.jetbrains.composer.service.TerminalService
import cn.lordario.kilo.jetbrains.composer.tools.todo.forgeTodoListReminderSection
import cn.lordario.kilo.jetbrains.composer.util.getOpenTabs
import cn.lordario.kilo.jetbrains.composer.util.getVisibleFilePaths
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.UserMemoryStorage
import cn.lordario.kilo.jetbrains.utils.getGitlabPath
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CompletableDeferred

class Composer(
    private val project: Project,
    private val logger: Logger,
    private val terminalService: TerminalService,
    private val failureMessage: ClineConversationMessage,
) : EventEmitter<TaskEvent>() {
    private var assistantMessageContent: MutableList<AssistantMessageContent> = mutableListOf()
    private var didCompleteReadingStream: Boolean = false
    private var userMessageContent: MutableList<ContentBlock> = mutableListOf()
    private var userMessageContentReady: Boolean = false
    private var didRejectTool: Boolean = false
    @Volatile
    private var didAlreadyUseTool: Boolean = false
    private var presentAssistantMessageLocked: Boolean = false
    private var presentAssistantMessageHasPendingUpdates: Boolean = false
    private var currentStreamingContentIndex: Int = 0
    private var assistantMessage = ""

    @Volatile
    private var pendingWait: CompletableDeferred<Unit>? = null
    private var memory: MutableList<Message> = mutableListOf()
    private lateinit var commandState: CommandState
    private var todoList: List<TodoItem>? = null

    companion object

    /**
     * Returns the user blocks with mentions resolved, paired with a separate <environment_details>
     * text block rebuilt from current IDE state on each call.
     */
    private suspend fun loadContext(
        project: Project,
        userContent: List<ContentBlock>,
        includeFileDetails: Boolean
    ): Pair<List<ContentBlock>, String> {
        // Only text blocks carrying one of these tags have mentions parsed; every other block
        // passes through unchanged. Parsing also updates the command state from the resolved text.
        val userContent = userContent.map { block ->
            if (block.type == "text"){
                if(block.text != null){
                    if(block.text.contains("<feedback>")|| block.text.contains("<answer>") || block.text.contains("<task>") || block.text.contains("<user_message>")){
                        val parsedResult = ComposerPrompter.parseMentions(project, block.text)
                        val text = parsedResult.first
                        refreshCommandState(text)
                        block.copy(text = text, mentions = parsedResult.second)
                    }else{
                        block
                    }
                }else {
                    block
                }
            }else {
                block
            }
        }.toMutableList()

        val details = buildString {
            append("<environment_details>").append('\n')
            append("# JetBrains Visible Files").append('\n')
            val visibleFiles = getVisibleFilePaths(project)

            val maxWorkspaceFiles = ComposerConfiguration.getInstance().maxWorkspaceFiles

            // A limit of zero or below means no limit. With 120 visible files and a limit of 50,
            // the first 50 are listed, then "(Showing 50 of 120 visible files)".
            val limitedFiles = if (maxWorkspaceFiles > 0) {
                visibleFiles.take(maxWorkspaceFiles)
            } else {
                visibleFiles
            }

            if (limitedFiles.isNotEmpty()) {
                append(limitedFiles.joinToString("\n")).append('\n')

                // If there are more files than the limit, add a message indicating how many more
                if (visibleFiles.size > limitedFiles.size) {
                    append("(Showing ${limitedFiles.size} of ${visibleFiles.size} visible files)").append('\n')
                }
            } else {
                append("(No visible files)").append('\n')
            }
            append('\n')

            append("# JetBrains Open Tabs").append('\n')
            val openTabs = getOpenTabs(project)

            // 在 JetBrains 插件中，这里我们通过 ComposerConfiguration 读取用户配置的限制数量。当 maxOpenTabsContext > 0 时，只处理前 N 个打开的标签；当配置项为 0 时，处理全部打开的标签
            val configuration = ComposerConfiguration.getInstance()
            val maxOpenTabsContext = configuration.maxOpenTabsContext
            // Same rule as the visible files: zero or below lists every open tab.
            val limitedTabs = if (maxOpenTabsContext > 0) {
                openTabs.take(maxOpenTabsContext)
            } else {
                openTabs
            }

            if (limitedTabs.isNotEmpty()) {
                append(limitedTabs.joinToString("\n")).append('\n')

                // If there are more tabs than the limit, add a message indicating how many more
                if (openTabs.size > limitedTabs.size) {
                    append("(Showing ${limitedTabs.size} of ${openTabs.size} open tabs)").append('\n')
                }
            } else {
                append("(No open tabs)").append('\n')
            }
            append('\n')

            append(terminalService.gatherTerminalDetails())

            append("# Current Time").append('\n')
            append(getCurrentTimeString()).append('\n')
            append('\n')

            // The placeholder label doubles as the "no base path" marker for the check below, so
            // the directory tree is only added when the project has a base path and file details
            // were requested.
            val projectLabel = project.basePath ?: "(no project)"

            if (includeFileDetails && projectLabel != "(no project)") {
                append("# Current Working Directory (${projectLabel}) Files (in Huffman tree format)").append('\n')
                val huffmanTree = getProjectDirTree(projectLabel)
                append(huffmanTree).append('\n')
                append('\n')
                append("(File list truncated. Use list_files on specific subdirectories if you need to explore further.)").append('\n')
                append('\n')
            }

            append("# Current Mode").append('\n')
            val mode = ComposerConfiguration.getInstance().getState().mode
            // Any mode other than plan, act or workflow is passed through as a slug tag rather
            // than rejected.
            if(mode == "plan"){
                append("PLAN MODE").append('\n')
                append("In this mode you should focus on information gathering, asking questions, and architecting a solution. Once you have a plan, use the plan_mode_response tool to engage in a conversational back and forth with the user. Do not use the plan_mode_response tool until you've gathered all the information you need e.g. with read_file or ask_followup_question.").append('\n')
                append("(Remember: If it seems the user wants you to use tools only available in Act Mode, you should ask the user to \"toggle to Act mode\" (use those words) - they will have to manually do this themselves with the Plan/Act toggle button below. You do not have the ability to switch to Act Mode yourself, and must wait for the user to do it themselves once they are satisfied with the plan.)").append('\n')
                append("⚠️  DO NOT execute several steps in one API request.").append('\n')
            }else if(mode == "act"){
                append("ACT MODE").append('\n')
                append("⚠️  DO NOT execute several steps in one API request.").append('\n')
            }else if(mode == "workflow"){
                append("WORKFLOW MODE - STRICT EXECUTION REQUIRED").append('\n')
                append("⚠️  CRITICAL: You are in workflow mode and MUST follow the Development Workflow Configuration exactly.").append('\n')
                append("⚠️  DO NOT skip any steps, especially step 5 (分支管理).").append('\n')
                append("⚠️  DO NOT execute several steps in one API request.").append('\n')
                append("⚠️  You MUST ask the user about branch operations before making any code changes.").append('\n')
                append("⚠️  Failure to follow the workflow will result in task failure.").append('\n')
                val gitlabPath = getGitlabPath(project)
                // The project_id line is only added when a GitLab path can be resolved for the
                // project.
                if(gitlabPath != null){
                    append("⚠️ project_id: ${gitlabPath},DO NOT use other project_id.").append('\n')
                }
            } else {
                append("<slug>${mode}</slug>").append('\n')
            }
            append('\n')

            val todoListSection = forgeTodoListReminderSection(todoList)
            append(todoListSection)

            append('\n')
            append("</environment_details>").append('\n')
        }
        return userContent to details
    }


    /**
     * Does nothing unless memory is enabled and the storage state allows it. The create phrases
     * are checked first, so text containing both create and update phrases selects create. Text
     * matching neither leaves the previous state unchanged.
     */
    private fun refreshCommandState(text: String) {
        val memoryOpen = CockpitConfiguration.getInstance().getState().memoryOpen

        if(memoryOpen && UserMemoryStorage.getInstance().userLoomProjectMemoryState()){
            if(text.contains("创建项目记忆") || text.contains("Initalize project memory")){
                this.commandState = CommandState.createProjectMemory
                createProjectMemory(project.basePath ?: "")
            }else if(text.contains("更新项目记忆") ||text.contains("update project memory")){
                this.commandState = CommandState.updateProjectMemory
            }
        }

    }

    fun addToApiConversationHistory(message: ClineConversationMessage) {
        // Each block is flattened to text and joined with newlines. Roles other than user and
        // assistant are logged below but never stored.
        if(message.role == "user"){
            val memoryMessage = Message(
                role = Role.user,
                content = message.content.joinToString("\n") { userBlockText(it) }
            )
            memory.add(memoryMessage)
        }else if(message.role == "assistant"){
            val memoryMessage = Message(
                role = Role.assistant,
                content = message.content.joinToString("\n") { assistantBlockText(it) }
            )
            memory.add(memoryMessage)
        }
        logger.info("Added to history: ${message.role} -> ${message.content}")
    }

    fun overwriteApiConversationHistory(newHistory: MutableList<Message>){
        // Keeps the caller's list itself rather than a copy, so later additions also appear in
        // that list.
        this.memory = newHistory
        saveClineMessages()
    }

    private fun handleRequestException(e: Exception){
        say(ClineSay.error, e.message, partial = false)
        // Records the failure in the history so the conversation still has an entry for the failed
        // request.
        addToApiConversationHistory(failureMessage)
        e.printStackTrace()
    }

    private fun resetState() {
        currentStreamingContentIndex = 0
        assistantMessageContent = mutableListOf()
        didCompleteReadingStream = false
        userMessageContent = mutableListOf()
        userMessageContentReady = false
        didRejectTool = false
        didAlreadyUseTool = false
        presentAssistantMessageLocked = false
        presentAssistantMessageHasPendingUpdates = false
    }

    private suspend fun waitForSubtask() {
        // Returns at once when no wait is pending; otherwise suspends until the deferred
        // completes.
        pendingWait?.await()
    }

}
