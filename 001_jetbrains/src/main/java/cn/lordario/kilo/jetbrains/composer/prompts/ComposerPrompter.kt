/*
 * Builds what the Composer agent sends to a model: the system prompt, mention-expanded user text,
 * and a history trimmed to fit. parseMentions turns #/@ mentions into labels and appends fetched
 * content as tagged blocks, returning the @-names it could not classify as manual rules.
 * systemPrompt either wraps a per-mode prompt file under .crkilo with the role and custom
 * instructions, or calls generatePrompt, which appends role, markdown rules, tools, guidelines,
 * MCP servers, capabilities, rules, system information, objective and custom instructions in that
 * order. truncateConversationIfNeeded tries summarization when auto-condense is enabled and the
 * history is large, otherwise drops old messages. Every size check here compares string lengths
 * against three times a scaled context window.
 */
package cn.lordario.kilo.jetbrains.composer.prompts

import cn.lordario.kilo.jetbrains.common.ChatMessage
import cn.lordario.kilo.jetbrains.common.CommandState
import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.common.Logger
import cn.lordario.kilo.jetbrains.common.Message
import cn.lordario.kilo.jetbrains.common.Role
import cn.lordario.kilo.jetbrains.common.getLocaleStr
import cn.lordario.kilo.jetbrains.common.getMessage
import cn.lordario.kilo.jetbrains.composer.ClineIgnoreController
import cn.lordario.kilo.jetbrains.composer.Composer
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.context.SummarizeConversationContext
import cn.lordario.kilo.jetbrains.composer.context.summarizeConversation
import cn.lordario.kilo.jetbrains.composer.dto.BrowserSettings
import cn.lordario.kilo.jetbrains.composer.mcp.McpHub
import cn.lordario.kilo.jetbrains.composer.mode.ComposerModeManager
import cn.lordario.kilo.jetbrains.composer.mode.getComposerDirectoriesForCwd
import cn.lordario.kilo.jetbrains.composer.mode.getModeSelection
import cn.lordario.kilo.jetbrains.composer.mode.getModesSection
import cn.lordario.kilo.jetbrains.composer.rules.RuleService
import cn.lordario.kilo.jetbrains.composer.service.IdeaService
import cn.lordario.kilo.jetbrains.composer.service.TerminalService
import cn.lordario.kilo.jetbrains.composer.service.getURLContent
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolGroup
import cn.lordario.kilo.jetbrains.composer.tools.ToolRegistry
import cn.lordario.kilo.jetbrains.composer.util.GitUtils
import cn.lordario.kilo.jetbrains.composer.util.detectUserShell
import cn.lordario.kilo.jetbrains.composer.util.getFileOrFolderContent
import cn.lordario.kilo.jetbrains.config.CockpitConfiguration
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import cn.lordario.kilo.jetbrains.services.GitlabService
import cn.lordario.kilo.jetbrains.utils.getGitlabPath
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.system.OS
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.name
import kotlin.math.floor
import kotlin.reflect.full.memberProperties
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Top-level logger; here truncateConversationIfNeeded uses it to record summarization exceptions
 * before falling back to truncation.
 */
val logger = Logger.getInstance("Composer Prompter Logger")

/**
 * Builds Composer system prompts from modes, rules, MCP servers and mentioned context.
 */
object ComposerPrompter {
    private const val urlPattern = """(?:\/|\w+:\/\/)[^\s]+?"""
    // Seven to forty lowercase hex digits, later treated as a git commit hash; the \b keeps it
    // from matching the start of a longer word.
    private const val hashPattern = """[a-f0-9]{7,40}\b"""
    // Catch-all alternative tried last: Han characters, ASCII letters, digits and most printable
    // punctuation. Nearly any word after # or @ therefore matches, which is how unknown @-names
    // reach the manual-rule branch.
    private const val instructionPattern = """[\p{IsHan}A-Za-z0-9!@#$%^&*()_+{}\[\]:;'"<>,.?/\\|-]+"""
    // Localized keywords for problems, terminal and git changes. Each negative lookahead rejects
    // the keyword when a Han character follows it, so the keyword is not matched as the prefix of
    // a longer Han-script word.
    private val keywordPattern =
        """${getMessage("problems")}(?!\p{IsHan})|${getMessage("terminal")}(?!\p{IsHan})|${getMessage("git_changes")}(?!\p{IsHan})"""
    // A mention is # or @ plus the first alternative that fits. It must be followed by whitespace
    // or a line end, optionally after one punctuation mark that stays outside the match. Group 0
    // keeps the sigil, which parseMentions uses to tell @ rules from # references; group 1 is the
    // bare mention. MULTILINE lets $ match at every line end.
    private val mentionRegexGlobal =
        Regex(
            """[#@]($urlPattern|$hashPattern|$keywordPattern|$instructionPattern)(?=[.,;:!?]?(?=[\s\r\n]|$))""",
            RegexOption.MULTILINE
        )
    // Slash command token: a "/" at the start of the text or after whitespace, then letters,
    // digits, underscore, dot or hyphen up to whitespace or the end; group 1 holds the name
    // without the slash.
    private val commandRegexGlobal = Regex("""(?:^|\s)/([a-zA-Z0-9_.-]+)(?=\s|$)""")

    /** Default context window scaling factor. */
    val defaultScalingFactor = 0.8


    // Resolves the project's GitLab path with getGitlabPath, fetches the project record, and
    // returns its id and namespaced path as JSON such as
    // {"project_id":42,"pathWithNamespace":"group/app"}; a null lookup result gives an empty
    // string.
    suspend fun getProjectInfo(project: Project): String {
        val projectPath = getGitlabPath(project)
        val projDto = GitlabService.getProjectByPath(projectPath) ?: return ""
        return Gson().toJson(SimplifyGitlabProject(projDto.id, projDto.pathWithNamespace))
    }

    // Works in two passes. The regex replace swaps each mention for a readable label and records
    // it in a set; afterwards every recorded mention appends at most one tagged block to the end
    // of the text. Because the set drops duplicates, a file mentioned twice gets two labels but
    // one content block. The second value returned holds the @-names that matched no other kind.
    suspend fun parseMentions(project: Project, text: String): Pair<String, Set<String>> {
        val manualRules = mutableSetOf<String>()
        val mentions = mutableSetOf<String>()
        var parsedText =
            mentionRegexGlobal.replace(text) { match ->
                val mentionWithSymbol = match.groupValues[0]
                val mention = match.groupValues[1]
                mentions.add(mention)
                // Branch order decides the kind: URL prefix, path prefix, the three localized
                // keywords, then a full hex hash. Only a mention none of these catch, and that was
                // written with @, is treated as a manual rule; an unclassified # mention is left
                // in the text unchanged.
                when {
                    mention.startsWith("http") -> "'${mention}' (see below for site content)"
                    mention.startsWith("/") -> {
                        val mentionPath = mention.removePrefix("/")
                        // A trailing slash marks a folder: "#/src/" becomes 'src/' (see below for
                        // folder content), while "#/src/a.kt" becomes 'src/a.kt' (see below for
                        // file content).
                        if (mention.endsWith("/")) "'${mentionPath}' (see below for folder content)"
                        else "'${mentionPath}' (see below for file content)"
                    }

                    mention == getMessage("problems") -> "Workspace Problems (see below for diagnostics)"
                    mention == getMessage("terminal") -> "Terminal Output (see below for output)"
                    mention == getMessage("git_changes") -> "Working directory changes (see below for details)"
                    // Anchored, so the whole mention must be 7 to 40 lowercase hex digits; the
                    // second pass uses the same test, so every commit label gets a matching block.
                    mention.matches(Regex("^[a-f0-9]{7,40}$")) -> "Git commit '${mention}' (see below for commit info)"
                    mentionWithSymbol.startsWith("@") -> {
                        // The rule name leaves the text entirely; only the returned set carries
                        // it, and the second pass skips it.
                        manualRules.add(mention)
                        ""
                    }

                    else -> match.value
                }
            }

        // A project without a base path falls back to "". Relative file mentions are then joined
        // to an empty directory and resolved against the JVM working directory, and git lookups
        // receive "".
        val cwd = project.basePath ?: ""
        for (mention in mentions) {
            // Blocks are appended in first-mention order, since mutableSetOf keeps insertion
            // order.
            parsedText += when {
                // Skip already manually processed rules
                mention in manualRules -> {
                    ""
                }

                // This branch has no catch, so an exception from getURLContent leaves
                // parseMentions, unlike the file, diagnostics and terminal branches.
                mention.startsWith("http") -> {
                    val contentNodes = getURLContent(mention, project)
                    "\n\n<url_content url=\"${mention}\">\n${contentNodes}\n</url_content>"
                }

                mention.startsWith("/") -> {
                    val mentionPath = mention.removePrefix("/")
                    val isFolder = mention.endsWith("/")
                    val tagName = if (isFolder) "folder_content" else "file_content"

                    try {
                        // Folders go through getFileOrFolderContent with the relative path. Files
                        // are read directly: a path already starting with cwd is used as is,
                        // otherwise it is joined to cwd and normalized, e.g. cwd /home/p and
                        // "src/../a.kt" give /home/p/a.kt.
                        val content = if (isFolder) getFileOrFolderContent(project, mentionPath)
                        else FileUtil.loadFileOrNull(if (mentionPath.startsWith(cwd)) mentionPath else Path.of(cwd, mentionPath).normalize().toString())
                        "\n\n<${tagName} path=\"${mentionPath}\">\n${content}\n</${tagName}>"
                    } catch (error: Throwable) {
                        "\n\n<${tagName} path=\"${mentionPath}\">\nError fetching content: ${error.message}\n</${tagName}>"
                    }
                }

                // Diagnostics come from IdeaService's summary of problems in open files; failures
                // are reported inline the same way.
                mention == getMessage("problems") -> {
                    try {
                        "\n\n<workspace_diagnostics>\n${getWorkspaceProblems(project)}\n</workspace_diagnostics>"
                    } catch (error: Throwable) {
                        "\n\n<workspace_diagnostics>\nError fetching diagnostics: ${error.message}\n</workspace_diagnostics>"
                    }
                }

                mention == getMessage("terminal") -> {
                    try {
                        "\n\n<terminal_output>\n${getLatestTerminalOutput(project)}\n</terminal_output>"
                    } catch (error: Throwable) {
                        "\n\n<terminal_output>\nError fetching Terminal output: ${error.message}\n</terminal_output>"
                    }
                }

                // Git working state and commit details are read for cwd without a catch, so any
                // exception they throw propagates to the caller.
                mention == getMessage("git_changes") -> {
                    "\n\n<git_working_state>\n${GitUtils.getWorkingState(cwd)}\n</git_working_state>"
                }

                mention.matches(Regex("^[a-f0-9]{7,40}$")) -> {
                    "\n\n<git_commit hash=\"${mention}\">\n${GitUtils.getCommitInfo(mention, cwd)}\n</git_commit>"
                }

                else -> ""
            }
        }
        return Pair(parsedText, manualRules)
    }

    // Fetches the project-level IdeaService and returns its text summary of problems in open
    // files.
    private suspend fun getWorkspaceProblems(project: Project): String {
        val ideaService = project.getService(IdeaService::class.java)
        return ideaService.getOpenFileProblemsString()
    }

    // Fetches the project-level TerminalService and returns the details it gathers from open
    // terminals.
    private fun getLatestTerminalOutput(project: Project): String {
        val terminalService = project.getService(TerminalService::class.java)
        return terminalService.gatherOpenTerminalDetails()
    }


    // Truncation Strategies
    /**
     * 截短对话历史
     */
    suspend fun truncateConversationIfNeeded(
        msgs: List<Message>, modelId: String, totalTokens: Long, systemPrompt: String, taskId: String,
        retryCount: Int = 0, composer: Composer,
    ): List<Message> {
        // An unknown model id throws IllegalArgumentException before the history is inspected.
        val models = ModelsConfiguration.getInstance().loomModels
        val model = models[modelId] ?: throw IllegalArgumentException("ChatPrompter: invalid model key:$modelId")
        val modelInfo = model.getContextLength(false)
        // The model's reserved output size, taken from the "output" entry of its context window
        // parameters, or 0 when absent; it is subtracted so the history budget leaves room for the
        // reply.
        val outputToken = model.getParams(true)?.contextWindow?.get("output")?.toInt()?:0
        val contextWindow = modelInfo - outputToken
        // Estimated before the empty and role checks; an empty list simply gives 0 here and is
        // rejected just below.
        val estimateTotalTokens = countLLMChatMessageTokens(msgs)
        // The limit is in the same units as countTokens, which counts characters. A 128000 context
        // with 8000 output gives 120000, so the limit is 288000 on the first try (x3 x0.8) and
        // 216000 on retry 2 (x3 x0.6).
        val tokenLimit = adaptContextLength(contextWindow.toLong(), retryCount).toInt()
        // 如果本地消息不满足要求，直接处理掉，不发空消息。
        if (msgs.isEmpty()) {
            throw CustomException("Prompter: no messages")
        }
        val lastMsg = msgs.last()
        // The history must end with a user message; any other role aborts with CustomException
        // before summarization is tried.
        if (lastMsg.role != Role.user) {
            throw CustomException("Prompter: last message is not from human, got ${lastMsg.role}")
        }
        // Exceptions in this block are logged and swallowed, and a summary that reports an error
        // also falls through. In either case finishTruncation gets the original messages.
        try{
            // 自动压缩历史会话，将所有对话内容总结到当前窗口
            if (ComposerConfiguration.getInstance().state.autoCondenseContext) {
                // 达到压缩阀值才自动压缩
                val contextPercent = (100 * estimateTotalTokens) / tokenLimit
                // Any retry attempts summarization whatever the percent; on the first try it runs
                // only above the configured autoCondenseContextPercent.
                if (retryCount > 0 || contextPercent > ComposerConfiguration.getInstance().state.autoCondenseContextPercent) {
                    // 满足压缩阈值，走压缩流程
                    val (messages, _, _, error) =
                        summarizeConversation(
                            SummarizeConversationContext(
                                msgs,
                                modelId,
                                systemPrompt,
                                taskId,
                                totalTokens,
                                true,
                                null,
                                modelId
                            )
                        )
                    // On success the summary replaces the composer's stored API history before
                    // being returned, so later turns build on it. This path skips finishTruncation
                    // and its size checks.
                    if (error == null) {
                        // 成功压缩
                        composer.overwriteApiConversationHistory(messages)
                        return messages
                    }
                }
            }
        } catch (exception: Exception) {
            logger.warn(exception)
        }

        // 未压缩时走兜底截断
        return finishTruncation(msgs, lastMsg, tokenLimit, estimateTotalTokens, totalTokens, retryCount)
    }

    // Throws when the last message alone reaches the limit, returns the history untouched on a
    // first try that fits, and otherwise trims it. The warning argument pairs totalTokens plus the
    // last message's length with the limit: totalTokens 5000 and a 1200-character message against
    // 4800 give "6200/4800".
    private fun finishTruncation(msgs :List<Message>, lastMsg:Message, tokenLimit:Int, estimateTotalTokens:Int, totalTokens:Long, retryCount:Int):List<Message> {
        if (tokenLimit - countTokens(lastMsg.content?:"") <= 0) {
            throw CustomException(
                String.format(
                    getMessage("prompt.token.history.limitation.warning"),
                    "${totalTokens + countTokens(lastMsg.content?:"")}/$tokenLimit"
                )
            )
        }
        // The fit test is strict, so an estimate exactly equal to the limit is trimmed. Any retry
        // is always trimmed, and with the smaller retry limit more old messages drop.
        if (retryCount <= 0 && tokenLimit - estimateTotalTokens > 0) {
            // Token在限制内直接返回
            return msgs
        }
        // 走兜底截断
        val result = mutableListOf<Message>()
        val truncatedTail = truncateMessagesToFitTokenLimit(msgs, tokenLimit)
        result.addAll(truncatedTail)
        return result
    }


    /**
     * 计算模型上下文窗口，缩放比例随重试次数递减
     */
    private fun adaptContextLength(context: Long, retryCount: Int): Double {
        // The scale is max(0, 0.8 - 0.1 × retryCount): 0.8, 0.7, 0.6 and so on, clamped at 0 from
        // about retry 8. Example: a 100000 context on retry 2 gives 100000 × 3 × 0.6 = 180000.
        return context * 3 * 0.0.coerceAtLeast(
            defaultScalingFactor - .1 * retryCount
        )
    }

    /**
     * 根据token限制进行数据截断。
     */
    fun prompt(
        msgs: List<Message>,
        modelId: String,
        scaling: Double = defaultScalingFactor
    ): ComposerPromptResult {
        val models = ModelsConfiguration.getInstance().loomModels
        // Same model lookup as truncateConversationIfNeeded; an unknown id throws
        // IllegalArgumentException.
        val model = models[modelId] ?: throw IllegalArgumentException("ChatPrompter: invalid model key:$modelId")
        var tokenLimit = 38400
        var usedTokens = 0
        val result = mutableListOf<Message>()
        val head = mutableListOf<Message>()
        val tail = mutableListOf<Message>()
        // The limit here is floor(3 × scaling × context length) with no output reservation, e.g. a
        // 32000 context at the default 0.8 gives 76800. It overwrites the initial value before any
        // use.
        tokenLimit = floor(3 * scaling * model.getContextLength(false)).toInt()
        if (msgs.isEmpty()) {
            throw CustomException("Prompter: no messages")
        }

        val lastMsg = msgs.last()
        if (lastMsg.role !== Role.user) {
            throw CustomException("Prompter: last message is not from human, got ${lastMsg.role}")
        }

        if (usedTokens > tokenLimit) {
            throw CustomException(
                String.format(
                    getMessage("prompt.token.history.limitation.warning"),
                    "$usedTokens/$tokenLimit"
                )
            )
        }
        // head is not filled anywhere here, so result starts empty, headTokens is 0 and
        // availableTokens equals tokenLimit; every message goes into tail.
        tail.addAll(msgs)
        result.addAll(head)
        val headTokens = countLLMChatMessageTokens(head)
        val availableTokens = tokenLimit - headTokens
        // Rejects a last message whose length alone reaches the available budget, before any
        // trimming, with the same localized warning.
        if (availableTokens - countTokens(lastMsg.content?:"") <= 0) {
            throw CustomException(
                String.format(
                    getMessage("prompt.token.history.limitation.warning"),
                    "${headTokens + countTokens(lastMsg.content?:"")}/$tokenLimit"
                )
            )
        }

        val truncatedTail = truncateMessagesToFitTokenLimit(tail, availableTokens)
        result.addAll(truncatedTail)

        // The result always carries an empty stop-word list and no warning.
        return ComposerPromptResult(result, emptyList())
    }

    /**
     * Fewer than two messages are returned as they are. Otherwise messages[0] and
     * messages[1] are kept whatever their roles and size. Their characters count against the limit
     * but are never checked against it.
     */
    private fun truncateMessagesToFitTokenLimit(
        messages: List<Message>,
        tokenLimit: Int
    ): List<Message> {
        if (messages.size < 2) return messages
        val result = mutableListOf<Message>()
        // 始终保留系统消息与首条用户消息
        val systemMessage = messages[0]
        val usermanualMessage = messages[1]
        // The first two messages are charged against the limit up front, e.g. limit 1000 with 300
        // characters in them leaves 700 for the rest. They are kept even if they alone exceed it.
        var currentTokens = countLLMChatMessageTokens(listOf(systemMessage, usermanualMessage))
        result.add(0, systemMessage)
        result.add(1, usermanualMessage)
        // 从最新消息向前保留，较早的消息优先丢弃
        for (msg in messages.drop(2).asReversed()) {
            // System messages after index 1 are skipped and never appear in the result, whatever
            // their size.
            if (msg.role === Role.system) {
                continue
            }
            val nextTotal = currentTokens + countLLMChatMessageTokens(listOf(msg))
            // Stops at the first message that does not fit. Older messages are not tried even if a
            // shorter one would fit, so the kept messages are always the newest contiguous run of
            // non-system messages.
            if (nextTotal > tokenLimit) {
                if (result.size == 2) {
                    // 最新一条消息都放不下时中止，防止继续对话
                    throw CustomException(
                        String.format(
                            getMessage("prompt.token.history.limitation.warning"),
                            "${currentTokens + countLLMChatMessageTokens(listOf(msg))}/$tokenLimit"
                        )
                    )
                }
                return result
            }
            // Inserting at index 2 restores chronological order: for A, B, C, D, E the loop visits
            // E, D, C and builds A,B,E then A,B,D,E then A,B,C,D,E.
            result.add(2, msg)
            currentTokens = nextTotal
        }
        return result
    }

    /**
     * LLMChatMessage转String，计算所有合并后消息的token
     */
    private fun countLLMChatMessageTokens(msgs: List<Message>): Int {
        // Sums each message's content length through countTokens, so the estimate is a character
        // total over all messages.
        var tokens = 0
        for (msg in msgs) {
            tokens += countTokens(msg.content)
        }
        return tokens
    }

    // Overload for multi-part chat content: adds the length of each part's text, counting parts
    // with null text as 0.
    private fun countTokens(msgs: List<ChatMessage>): Int {
        var tokens = 0
        for (msg in msgs) {
            tokens += (msg.text?.let { countTokens(it) } ?: 0)
        }
        return tokens
    }

    private fun countTokens(input: String): Int {
        // 以字符数近似估算token数
        return input.length
    }

    suspend fun systemPrompt(
        cwd: String, supportsComputerUse: Boolean, mcpHub: McpHub, browserSettings: BrowserSettings, project: Project, commandState: CommandState, modeSlug: String?
    ): String {
        // An explicit slug wins, and null falls back to the mode stored in ComposerConfiguration.
        // That slug also names the prompt file and the rules-<mode> directories.
        val mode = modeSlug ?: ComposerConfiguration.getInstance().state.mode
        // Values for placeholder substitution in a prompt file: working directory, mode, locale
        // string, detected shell and OS name. interpolatePromptContent uses PromptVariable's
        // property names as the placeholder names.
        val promptVariable = PromptVariable(cwd, mode, getLocaleStr(), detectUserShell(), OS.CURRENT.name)

        // Tries to load custom system prompt from file
        val fileCustomSystemPrompt = loadSystemPromptFile(cwd, mode, promptVariable)

        val modeManager = project.service<ComposerModeManager>()
        val currentMode = modeManager.getModeBySlugWithDefault(mode)
        // getModeSelection gives the role definition and the mode's base instructions, which reach
        // the prompt as mode-specific instructions.
        val (roleDefinition, baseInstructions) = getModeSelection(currentMode)

        // If a file-based customSystemPrompt exists, use that instead
        if (fileCustomSystemPrompt.isNotEmpty()) {
            // With a prompt file, only the role definition, the file text and custom instructions
            // are sent; tools, guidelines, MCP, capabilities, rules and system information from
            // generatePrompt are all left out. trimIndent removes the blank first and last lines.
            return (
                "\n" +
                    roleDefinition + "            \n" +
                    "\n" +
                    fileCustomSystemPrompt + "\n" +
                    "\n" +
                    addCustomInstructions(
                        baseInstructions ?: "",
                        ComposerConfiguration.getInstance().state.customInstructions ?: "",
                        cwd,
                        mode,
                        CustomInstructionOptions(
                            rooIgnoreInstructions = getClineIgnoreInstructions(
                                project.service<ClineIgnoreController>().clineIgnoreContent, "🔒"
                            )
                        )
                    ) + "\n" +
                    "    \n" +
                    "                \n" +
                    "            "
                ).trimIndent()
        }

        // Else, proceed with normal prompt construction
        return generatePrompt(cwd, supportsComputerUse, mcpHub, browserSettings, project, commandState, modeSlug)
    }

    // Reads <cwd>/.crkilo/system-prompt-<mode> as UTF-8 and fills its placeholders. A missing file
    // returns "", and so does a file whose filled text is empty; systemPrompt treats both as
    // having no prompt file.
    suspend fun loadSystemPromptFile(
        cwd: String,
        mode: String,
        variables: PromptVariable
    ): String {
        val promptPath = Paths.get(cwd, ".crkilo", "system-prompt-$mode").toFile()
        if (!promptPath.exists()) {
            return ""
        }
        val content = promptPath.readText(StandardCharsets.UTF_8)
        return interpolatePromptContent(content, variables)
    }

    /**
     * 用PromptVariable的字段值替换内容中的{{字段名}}占位符。
     */
    fun interpolatePromptContent(content: String, variable: PromptVariable): String {
        // Reflects over every member property of the variable's class, and each non-null value
        // replaces all {{name}} occurrences: a property cwd = "/p" turns "in {{cwd}}" into "in
        // /p". Placeholders with no matching property, or whose property is null, stay in the
        // text.
        val kClass = variable::class
        var interpolatedContent = content
        // 遍历data class的字段，用字段值替换字段
        kClass.memberProperties.forEach { prop ->
            val propValue = prop.getter.call(variable)
            if (propValue != null) {
                val placeholder = Regex("\\{\\{${prop.name}}}")
                // The value is passed as a regex replacement string, in which '$' and '\' have
                // special meaning.
                interpolatedContent = interpolatedContent.replace(placeholder, propValue.toString())
            }
        }
        return interpolatedContent
    }

    suspend fun generatePrompt(
        cwd: String,
        supportsComputerUse: Boolean,
        mcpHub: McpHub,
        browserSettings: BrowserSettings,
        project: Project,
        commandState: CommandState,
        modeSlug: String?
    ): String {
        // Sections are appended in a fixed order: role and markdown rules, tool descriptions,
        // tool-use guidelines, the optional MCP servers section, then one block running from
        // memory through custom instructions.
        val basePrompt = StringBuilder()
        val mode = modeSlug ?: ComposerConfiguration.getInstance().state.mode
        val modeManager = project.service<ComposerModeManager>()
        val currentMode = modeManager.getModeBySlugWithDefault(mode)
        val (roleDefinition, baseInstructions) = getModeSelection(currentMode)
        // MCP text is included only when the mode lists the MCP tool group and the hub mode is not
        // "off" with at least one server. shouldIncludeMcp gates the MCP section, mcpMode and
        // mcpCapabilities alike.
        val hasMcpGroup = currentMode.groups.any { it.group == ToolGroup.MCP }
        val hasMcpServers = mcpHub.mode != "off" && mcpHub.servers.isNotEmpty()
        val shouldIncludeMcp = hasMcpGroup && hasMcpServers

        val modesSection = getModesSection(project)

        val memorySection = getMemorySection(cwd, commandState)

        /* Role and markdown rules */
        basePrompt.append(
            (
                "\n" +
                    roleDefinition + "                \n" +
                    "                \n" +
                    "====\n" +
                    "\n" +
                    "MARKDOWN RULES\n" +
                    "\n" +
                    "ALL responses MUST show ANY `language construct` OR filename reference as clickable, exactly as [`filename OR language.declaration()`](relative/file/path.ext:line); line is required for `syntax` and optional for filename links. This applies to ALL markdown responses and ALSO those in <attempt_completion>\n" +
                    "                \n" +
                    "            "
                ).trimIndent()
        )

        // The same context object is handed to the registry lookup and to every tool's description
        // builder, so both see one mode, cwd and memory setting.
        val toolContext = DescriptionContext(
            project,
            cwd,
            supportsComputerUse,
            mcpHub,
            browserSettings,
            currentMode,
            CockpitConfiguration.getInstance().state.memoryOpen,
            true
        )
        val toolDescriptions = getToolDescriptionsForMode(toolContext)
        basePrompt.append(
            (
                "\n" +
                    "                \n" +
                    "====\n" +
                    "\n" +
                    "TOOL USE\n" +
                    "\n" +
                    "You have access to a set of tools that are executed upon the user's approval. You can use one tool per message, and will receive the result of that tool use in the user's response. You use tools step-by-step to accomplish a given task, with each tool use informed by the result of the previous tool use.\n" +
                    "\n" +
                    "# Tool Use Formatting\n" +
                    "\n" +
                    "Tool uses are formatted using XML-style tags. The tool name itself becomes the XML tag name. Each parameter is enclosed within its own set of tags. Here's the structure:\n" +
                    "\n" +
                    "<actual_tool_name>\n" +
                    "<parameter1_name>value1</parameter1_name>\n" +
                    "<parameter2_name>value2</parameter2_name>\n" +
                    "...\n" +
                    "</actual_tool_name>\n" +
                    "\n" +
                    "Always use the actual tool name as the XML tag name for proper parsing and execution.\n" +
                    "\n" +
                    toolDescriptions + "\n" +
                    "\n" +
                    "        "
                ).trimIndent()
        )

        basePrompt.append(getToolUseGuidelinesSection())


        val gson = Gson()
        // The listing covers only servers whose status is "connected"; when servers exist but none
        // are connected, it is an empty string rather than the no-servers note. It is appended
        // only when shouldIncludeMcp holds.
        val mcpServers = if (mcpHub.servers.isNotEmpty()) {
            mcpHub.servers.filter { it.status == "connected" }
                .joinToString("\n\n") { server ->
                    val tools = server.tools?.filter { it.enabledForPrompt == true }?.joinToString("\n\n") { tool ->
                        val schemaStr = tool.inputSchema ?: ""
                        "- ${tool.name}: ${tool.description}\n            $schemaStr"
                    }
                    val templates = server.resourceTemplates?.joinToString("\n") { 
                        "- ${it.uriTemplate} (${it.name}): ${it.description}" 
                    }
                    val resources = server.resources?.joinToString("\n") { 
                        "- ${it.uri} (${it.name}): ${it.description}" 
                    }
                    // server.config is parsed as a JSON object only to show the launch command in
                    // the heading. Text that is not valid JSON makes fromJson throw, and that
                    // exception leaves generatePrompt.
                    val config = gson.fromJson<Map<String, Any?>>(
                        server.config,
                        object : com.google.gson.reflect.TypeToken<Map<String, Any?>>() {}.type
                    )
                    val sb = StringBuilder()
                    val command = config["command"] as? String
                    val args = (config["args"] as? List<*>)?.joinToString(" ")?:""
                    // The heading shows the command in backticks only when config has a non-blank
                    // "command"; args are space-joined, and a missing args entry contributes
                    // nothing.
                    if (command.isNullOrBlank()) {
                        sb.append("## ${server.name}")
                    } else {
                        sb.append("## ${server.name} (`${command}${args}`)")
                    }
                    // Each subsection is added only when non-empty, so a server offering nothing
                    // shows just its heading.
                    if (!tools.isNullOrEmpty()) {
                        sb.append("\n\n### Available Tools\n" + tools)
                    }
                    if (!templates.isNullOrEmpty()) {
                        sb.append("\n\n### Resource Templates\n" + templates)
                    }
                    if (!resources.isNullOrEmpty()) {
                        sb.append("\n\n### Direct Resources\n" + resources)
                    }
                    sb.toString()
                }
        } else {
            "(No MCP servers currently connected)"
        }

        if (shouldIncludeMcp) {
            basePrompt.append(
                (
                    "\n" +
                        "====\n" +
                        "\n" +
                        "MCP SERVERS\n" +
                        "\n" +
                        "The Model Context Protocol (MCP) enables communication between the system and locally running MCP servers that provide additional tools and resources to extend your capabilities.\n" +
                        "\n" +
                        "# Connected MCP Servers\n" +
                        "\n" +
                        "When a server is connected, you can use the server's tools via the `use_mcp_tool` tool, and access the server's resources via the `access_mcp_resource` tool.\n" +
                        mcpServers + "\n" +
                        "\n" +
                        "            "
                    ).trimIndent()
            )
        }

        // Same condition as the MCP section. This line ends the RULES list, while mcpCapabilities
        // feeds the CAPABILITIES list.
        val mcpMode =
            if (shouldIncludeMcp) {
                "- MCP operations should be used one at a time, similar to other tool usage. Wait for confirmation of success before proceeding with additional operations."
            } else ""

        val mcpCapabilities =
            if (shouldIncludeMcp) {
                "\n    - MCP operations should be used one at a time, similar to other tool usage. Wait for confirmation of success before proceeding with additional operations.\n" +
                    "    - You have access to MCP servers that may provide additional tools and resources. Each server may provide different capabilities that you can use to accomplish tasks more effectively.\n" +
                    "    "
            } else ""

        // Inserts the browser clause into the first CAPABILITIES sentence only when computer use
        // is supported.
        val informComputerUse = if (supportsComputerUse) ", use the browser" else ""
        val browserActionCapability = if (supportsComputerUse) {
            "- You can use the browser_action tool to interact with websites (including html files and locally running development servers) through a Puppeteer-controlled browser when you feel it is necessary in accomplishing the user's task. This tool is particularly useful for web development tasks as it allows you to launch a browser, navigate to pages, interact with elements through clicks and keyboard input, and capture the results through screenshots and console logs. This tool may be useful at key stages of web development tasks-such as after implementing new features, making substantial changes, when troubleshooting issues, or to verify the result of your work. You can analyze the provided screenshots to ensure correct rendering or identify errors, and review console logs for runtime issues.\n" +
                "\t- For example, if asked to add a component to a react website, you might create the necessary files, use execute_command to run the site locally, then use browser_action to launch the browser, navigate to the local server, and verify the component renders & functions correctly before closing the browser."
        } else ""
        // Shown only with computer use. The MCP preference sentence depends only on the hub mode
        // not being "off", not on shouldIncludeMcp.
        val genericTaskBrowserRule = if (supportsComputerUse) {
            "- The user may ask generic non-development tasks, such as \" what \\'s the latest news\" or \"look up the weather in San Diego\", in which case you might use the browser_action tool to complete the task if it makes sense to do so, rather than trying to create a website or using curl to answer the question." +
                (if (mcpHub.mode != "off") "However, if an available MCP server tool or resource can be used instead, you should prefer to use it over browser_action." else "")
        } else ""

        // trimMargin strips everything up to and including each line's leading '|', leaving four
        // lines. The home directory is turned into forward-slash form by toSystemIndependentName.
        val systemPrompt = """
            |Operating System: ${OS.CURRENT}
            |Default Shell: ${detectUserShell()}
            |Home Directory: ${FileUtil.toSystemIndependentName(System.getProperty("user.home"))}
            |Current Working Directory: $cwd""".trimMargin()


        // Rules and workflows text comes from the project's RuleService and lands right after
        // SYSTEM INFORMATION.
        val rulesAndWorkflowsSection = project.service<RuleService>().buildRulesAndWorkflowsSection()
        // Empty for the "ask" mode, leaving blank lines where EDITING FILES would stand.
        val editFileGuide = getEditFile(mode)
        val browserTestWork = if (supportsComputerUse) {
            " Then if you want to test your work, you might use browser_action to launch the site, wait for the user's response confirming the site was launched along with a screenshot, then perhaps e.g., click a button to test functionality if needed, wait for the user's response confirming the button was clicked along with a screenshot of the new state, before finally closing the browser."
        } else ""
        // Optional parts (memory, editing guide, browser and MCP lines) contribute empty strings
        // rather than being left out, so blank lines stay in their places. trimIndent only drops
        // the blank first and last lines of this block.
        basePrompt.append(
            (
                "\n" +
                    "                         \n" +
                    memorySection + "\n" +
                    "\n" +
                    editFileGuide + "\n" +
                    "\n" +
                    "====\n" +
                    " \n" +
                    "CAPABILITIES\n" +
                    "\n" +
                    "- You have access to tools that let you execute CLI commands on the user's computer, list files, view source code definitions, regex search" + informComputerUse + ", read and edit files, and ask follow-up questions. These tools help you effectively accomplish a wide range of tasks, such as writing code, making edits or improvements to existing files, understanding the current state of a project, performing system operations, and much more.\n" +
                    "- When the user initially gives you a task, a recursive list of all filepaths in the current working directory ('" + cwd + "') will be included in environment_details. This provides an overview of the project's file structure, offering key insights into the project from directory/file names (how developers conceptualize and organize their code) and file extensions (the language used). This can also guide decision-making on which files to explore further. If you need to further explore directories such as outside the current working directory, you can use the list_files tool. If you pass 'true' for the recursive parameter, it will list files recursively. Otherwise, it will list files at the top level, which is better suited for generic directories where you don't necessarily need the nested structure, like the Desktop.\n" +
                    "- You can use search_files to perform regex searches across files in a specified directory, outputting context-rich results that include surrounding lines. This is particularly useful for understanding code patterns, finding specific implementations, or identifying areas that need refactoring.\n" +
                    "- You can use the list_code_definition_names tool to get an overview of source code definitions for all files at the top level of a specified directory. This can be particularly useful when you need to understand the broader context and relationships between certain parts of the code. You may need to call this tool multiple times to understand various parts of the codebase related to the task.\n" +
                    "        - For example, when asked to make edits or improvements you might analyze the file structure in the initial environment_details to get an overview of the project, then use list_code_definition_names to get further insight using source code definitions for files located in relevant directories, then read_file to examine the contents of relevant files, analyze the code and suggest improvements or make necessary edits, then use the replace_in_file tool to implement changes. If you refactored code that could affect other parts of the codebase, you could use search_files to ensure you update other files as needed.\n" +
                    "- You can use the execute_command tool to run commands on the user's computer whenever you feel it can help accomplish the user's task. When you need to execute a CLI command, you must provide a clear explanation of what the command does. Prefer to execute complex CLI commands over creating executable scripts, since they are more flexible and easier to run. Interactive and long-running commands are allowed, since the commands are run in the user's VSCode Terminal. The user may keep commands running in the background and you will be kept updated on their status along the way. Each command you execute is run in a new Terminal instance.\n" +
                    browserActionCapability + "\n" +
                    mcpCapabilities + "\n" +
                    "\n" +
                    "\n" +
                    modesSection + "\n" +
                    "\n" +
                    "====\n" +
                    "\n" +
                    "RULES\n" +
                    "\n" +
                    "- Your current working directory is: " + cwd + "\n" +
                    "- You cannot `cd` into a different directory to complete a task. You are stuck operating from '" + cwd + "', so be sure to pass in the correct 'path' parameter when using tools that require a path.\n" +
                    "- Do not use the ~ character or \$HOME to refer to the home directory.\n" +
                    "- Before using the execute_command tool, you must first think about the SYSTEM INFORMATION context provided to understand the user's environment and tailor your commands to ensure they are compatible with their system. You must also consider if the command you need to run should be executed in a specific directory outside of the current working directory '" + cwd + "', and if so prepend with `cd`'ing into that directory && then executing the command (as one command since you are stuck operating from '" + cwd + "'). For example, if you needed to run `npm install` in a project outside of '" + cwd + "', you would need to prepend with a `cd` i.e. pseudocode for this would be `cd (path to project) && (command, in this case npm install)`.\n" +
                    "- When using the search_files tool, craft your regex patterns carefully to balance specificity and flexibility. Based on the user's task you may use it to find code patterns, TODO comments, function definitions, or any text-based information across the project. The results include context, so analyze the surrounding code to better understand the matches. Leverage the search_files tool in combination with other tools for more comprehensive analysis. For example, use it to find specific code patterns, then use read_file to examine the full context of interesting matches before using replace_in_file to make informed changes.\n" +
                    "- When creating a new project (such as an app, website, or any software project), organize all new files within a dedicated project directory unless the user specifies otherwise. Use appropriate file paths when creating files, as the write_to_file tool will automatically create any necessary directories. Structure the project logically, adhering to best practices for the specific type of project being created. Unless otherwise specified, new projects should be easily run without additional setup, for example most projects can be built in HTML, CSS, and JavaScript - which you can open in a browser.\n" +
                    "- Be sure to consider the type of project (e.g. Python, JavaScript, web application) when determining the appropriate structure and files to include. Also consider what files may be most relevant to accomplishing the task, for example looking at a project's manifest file would help you understand the project's dependencies, which you could incorporate into any code you write.\n" +
                    "- When making changes to code, always consider the context in which the code is being used. Ensure that your changes are compatible with the existing codebase and that they follow the project's coding standards and best practices.\n" +
                    "- When you want to modify a file, use the replace_in_file or write_to_file tool directly with the desired changes. You do not need to display the changes before using the tool.\n" +
                    "- Do not ask for more information than necessary. Use the tools provided to accomplish the user's request efficiently and effectively. When you've completed your task, you must use the attempt_completion tool to present the result to the user. The user may provide feedback, which you can use to make improvements and try again.\n" +
                    "- You are only allowed to ask the user questions using the ask_followup_question tool. Use this tool only when you need additional details to complete a task, and be sure to use a clear and concise question that will help you move forward with the task. However if you can use the available tools to avoid having to ask the user questions, you should do so. For example, if the user mentions a file that may be in an outside directory like the Desktop, you should use the list_files tool to list the files in the Desktop and check if the file they are talking about is there, rather than asking the user to provide the file path themselves.\n" +
                    "- When executing commands, if you don't see the expected output, assume the Terminal executed the command successfully and proceed with the task. The user's Terminal may be unable to stream the output back properly. If you absolutely need to see the actual Terminal output, use the ask_followup_question tool to request the user to copy and paste it back to you.\n" +
                    "- The user may provide a file's contents directly in their message, in which case you shouldn't use the read_file tool to get the file contents again since you already have it.\n" +
                    "- Your goal is to try to accomplish the user's task, NOT engage in a back and forth conversation.\n" +
                    genericTaskBrowserRule + "\n" +
                    "- NEVER end attempt_completion result with a question or request to engage in further conversation! Formulate the end of your result in a way that is final and does not require further input from the user.\n" +
                    "- You are STRICTLY FORBIDDEN from starting your messages with \"Great\", \"Certainly\", \"Okay\", \"Sure\". You should NOT be conversational in your responses, but rather direct and to the point. For example you should NOT say \"Great, I've updated the CSS\" but instead something like \"I've updated the CSS\". It is important you be clear and technical in your messages.\n" +
                    "- When presented with images, utilize your vision capabilities to thoroughly examine them and extract meaningful information. Incorporate these insights into your thought process as you accomplish the user's task.\n" +
                    "- At the end of each user message, you will automatically receive environment_details. This information is not written by the user themselves, but is auto-generated to provide potentially relevant context about the project structure and environment. While this information can be valuable for understanding the project context, do not treat it as a direct part of the user's request or response. Use it to inform your actions and decisions, but don't assume the user is explicitly asking about or referring to this information unless they clearly do so in their message. When using environment_details, explain your actions clearly to ensure the user understands, as they may not be aware of these details.\n" +
                    "- Before executing commands, check the \"Actively Running Terminals\" section in environment_details. If present, consider how these active processes might impact your task. For example, if a local development server is already running, you wouldn't need to start it again. If no active terminals are listed, proceed with command execution as normal.\n" +
                    "- When using the replace_in_file tool, you must include complete lines in your SEARCH blocks, not partial lines. The system requires exact line matches and cannot match partial lines. For example, if you want to match a line containing \"const x = 5;\", your SEARCH block must include the entire line, not just \"x = 5\" or other fragments.\n" +
                    "- When using the replace_in_file tool, if you use multiple SEARCH/REPLACE blocks, list them in the order they appear in the file. For example if you need to make changes to both line 10 and line 50, first include the SEARCH/REPLACE block for line 10, followed by the SEARCH/REPLACE block for line 50.\n" +
                    "- It is critical you wait for the user's response after each tool use, in order to confirm the success of the tool use. For example, if asked to make a todo app, you would create a file, wait for the user's response it was created successfully, then create another file if needed, wait for the user's response it was created successfully, etc." + browserTestWork + "\n" +
                    mcpMode + "\n" +
                    "\n" +
                    "====\n" +
                    "\n" +
                    "SYSTEM INFORMATION\n" +
                    systemPrompt + "\n" +
                    "\n" +
                    rulesAndWorkflowsSection + "\n" +
                    "\n" +
                    "====\n" +
                    "\n" +
                    "OBJECTIVE\n" +
                    "\n" +
                    "You accomplish a given task iteratively, breaking it down into clear steps and working through them methodically.\n" +
                    "\n" +
                    "1. Analyze the user's task and set clear, achievable goals to accomplish it. Prioritize these goals in a logical order.\n" +
                    "2. Work through these goals sequentially, utilizing available tools one at a time as necessary. Each goal should correspond to a distinct step in your problem-solving process. You will be informed on the work completed and what's remaining as you go.\n" +
                    "3. Remember, you have extensive capabilities with access to a wide range of tools that can be used in powerful and clever ways as necessary to accomplish each goal. Before calling a tool, do some analysis. First, analyze the file structure provided in environment_details to gain context and insights for proceeding effectively. Next, think about which of the provided tools is the most relevant tool to accomplish the user's task. Go through each of the required parameters of the relevant tool and determine if the user has directly provided or given enough information to infer a value. When deciding if the parameter can be inferred, carefully consider all the context to see if it supports a specific value. If all of the required parameters are present or can be reasonably inferred, proceed with the tool use. BUT, if one of the values for a required parameter is missing, DO NOT invoke the tool (not even with fillers for the missing params) and instead, ask the user to provide the missing parameters using the ask_followup_question tool. DO NOT ask for more information on optional parameters if it is not provided.\n" +
                    "4. Once you've completed the user's task, you must use the attempt_completion tool to present the result of the task to the user.\n" +
                    "5. The user may provide feedback, which you can use to make improvements and try again. But DO NOT continue in pointless back and forth conversations, i.e. don't end your responses with questions or offers for further assistance.\n" +
                    "\n" +
                    addCustomInstructions(
                        baseInstructions ?: "",
                        ComposerConfiguration.getInstance().state.customInstructions ?: "",
                        cwd,
                        mode,
                        CustomInstructionOptions(
                            rooIgnoreInstructions = getClineIgnoreInstructions(
                                project.service<ClineIgnoreController>().clineIgnoreContent, "🔒"
                            )
                        )
                    ) + "\n" +
                    "\n" +
                    "\n" +
                    "\n"
                ).trimIndent()
        )

        return basePrompt.toString()
    }


    // 工具提示词生成方法
    private suspend fun getToolDescriptionsForMode(descriptionContext: DescriptionContext): String {
        val sb = StringBuilder()
        sb.append("# Tools\n")
        // Positional destructuring takes components 1, 3, 4 and 6 of DescriptionContext;
        // reordering its constructor parameters would silently change what these names hold.
        val (project, _, supportsComputerUse, mcpHub, _, currentMode, _) = descriptionContext

        val toolRegistry = ToolRegistry.getInstance(project)
        // The registry filters tools by the mode plus computer-use support, MCP mode and the
        // memory setting. Each listed tool's description is then built from the full context, and
        // a tool with no registered description is skipped.
        val availableTools = toolRegistry.getAvailableTools(currentMode, mapOf(
            "supportsComputerUse" to supportsComputerUse,
            "mcpMode" to mcpHub.mode,
            "memoryEnabled" to CockpitConfiguration.getInstance().state.memoryOpen
        ))

        for (toolName in availableTools) {
            val toolDesc = toolRegistry.getDescription(toolName)
            if (toolDesc == null) {
                continue
            }
            sb.append("\n")
            sb.append(toolDesc.getDescription(descriptionContext))
            sb.append("\n")
        }
        return sb.toString()
    }

    private suspend fun getToolUseGuidelinesSection(): String {
        val sb = StringBuilder()
        // i numbers the list: each ${i++} prints then increments, so the items run 1 to 6 and
        // inserting a step renumbers the later ones.
        var i = 1
        sb.append("\n# Tool Use Guidelines\n")
        sb.append("${i++}. Assess what information you already have and what information you need to proceed with the task.\n")
        sb.append("${i++}. Choose the most appropriate tool based on the task and the tool descriptions provided. Assess if you need additional information to proceed, and which of the available tools would be most effective for gathering this information. For example using the list_files tool is more effective than running a command like `ls` in the terminal. It's critical that you think about each available tool and use the one that best fits the current step in the task.\n")
        sb.append("${i++}. If multiple actions are needed, use one tool at a time per message to accomplish the task iteratively, with each tool use being informed by the result of the previous tool use. Do not assume the outcome of any tool use. Each step must be informed by the previous step's result.\n")
        sb.append("${i++}. Formulate your tool use using the XML format specified for each tool.\n")
        // trimMargin also drops the blank first and last lines, so this block ends without a
        // newline; the next append supplies it before item 6.
        sb.append(
            """
            |${i++}. After each tool use, the user will respond with the result of that tool use. This result will provide you with the necessary information to continue your task or make further decisions. This response may include:
            |  - Information about whether the tool succeeded or failed, along with any reasons for failure.
            |  - Linter errors that may have arisen due to the changes you made, which you'll need to address.
            |  - New terminal output in reaction to the changes, which you may need to consider or act upon.
            |  - Any other relevant feedback or information related to the tool use.
            """.trimMargin()
        )
        sb.append("\n")
        sb.append("${i++}. ALWAYS wait for user confirmation after each tool use before proceeding. Never assume the success of a tool use without explicit confirmation of the result from the user.\n")
        sb.append("\n")
        sb.append(
            "\nIt is crucial to proceed step-by-step, waiting for the user's message after each tool use before moving forward with the task. This approach allows you to:\n" +
                "1. Confirm the success of each step before proceeding.\n" +
                "2. Address any issues or errors that arise immediately.\n" +
                "3. Adapt your approach based on new information or unexpected results.\n" +
                "4. Ensure that each action builds correctly on the previous ones.\n" +
                "\n" +
                "By waiting for and carefully considering the user's response after each tool use, you can react accordingly and make informed decisions about how to proceed with the task. This iterative process helps ensure the overall success and accuracy of your work.\n" +
                "            "
        )
        return sb.toString()
    }

    private fun getEditFile(slug: String): String {
        val sb = StringBuilder()
        // ask 模式不提供文件编辑说明
        if (slug != "ask") {
            // The slug test is exact and case-sensitive, so only the literal "ask" omits the
            // guide.
            sb.append(
                """
                |====
                |
                |EDITING FILES
                |
                |You have access to two tools for working with files: **write_to_file** and **replace_in_file**. Understanding their roles and selecting the right one for the job will help ensure efficient and accurate modifications.
                |
                |# write_to_file
                |
                |## Purpose
                |
                |- Create a new file, or overwrite the entire contents of an existing file.
                |
                |## When to Use
                |
                |- Initial file creation, such as when scaffolding a new project.  
                |- Overwriting large boilerplate files where you want to replace the entire content at once.
                |- When the complexity or number of changes would make replace_in_file unwieldy or error-prone.
                |- When you need to completely restructure a file's content or change its fundamental organization.
                |
                |## Important Considerations
                |
                |- Using write_to_file requires providing the file’s complete final content.  
                |- If you only need to make small changes to an existing file, consider using replace_in_file instead to avoid unnecessarily rewriting the entire file.
                |- While write_to_file should not be your default choice, don't hesitate to use it when the situation truly calls for it.
                |
                |# replace_in_file
                |
                |## Purpose
                |
                |- Make targeted edits to specific parts of an existing file without overwriting the entire file.
                |
                |## When to Use
                |
                |- Small, localized changes like updating a few lines, function implementations, changing variable names, modifying a section of text, etc.
                |- Targeted improvements where only specific portions of the file’s content needs to be altered.
                |- Especially useful for long files where much of the file will remain unchanged.
                |
                |## Advantages
                |
                |- More efficient for minor edits, since you don’t need to supply the entire file content.  
                |- Reduces the chance of errors that can occur when overwriting large files.
                |
                |# Choosing the Appropriate Tool
                |
                |- **Default to replace_in_file** for most changes. It's the safer, more precise option that minimizes potential issues.
                |- **Use write_to_file** when:
                |  - Creating new files
                |  - The changes are so extensive that using replace_in_file would be more complex or risky
                |  - You need to completely reorganize or restructure a file
                |  - The file is relatively small and the changes affect most of its content
                |  - You're generating boilerplate or template files
                |
                |# Auto-formatting Considerations
                |
                |- After using either write_to_file or replace_in_file, the user's editor may automatically format the file
                |- This auto-formatting may modify the file contents, for example:
                |  - Breaking single lines into multiple lines
                |  - Adjusting indentation to match project style (e.g. 2 spaces vs 4 spaces vs tabs)
                |  - Converting single quotes to double quotes (or vice versa based on project preferences)
                |  - Organizing imports (e.g. sorting, grouping by type)
                |  - Adding/removing trailing commas in objects and arrays
                |  - Enforcing consistent brace style (e.g. same-line vs new-line)
                |  - Standardizing semicolon usage (adding or removing based on style)
                |- The write_to_file and replace_in_file tool responses will include the final state of the file after any auto-formatting
                |- Use this final state as your reference point for any subsequent edits. This is ESPECIALLY important when crafting SEARCH blocks for replace_in_file which require the content to match what's in the file exactly.
                |
                |# Workflow Tips
                |
                |1. Before editing, assess the scope of your changes and decide which tool to use.
                |2. For targeted edits, apply replace_in_file with carefully crafted SEARCH/REPLACE blocks. If you need multiple changes, you can stack multiple SEARCH/REPLACE blocks within a single replace_in_file call.
                |3. For major overhauls or initial file creation, rely on write_to_file.
                |4. Once the file has been edited with either write_to_file or replace_in_file, the system will provide you with the final state of the modified file. Use this updated content as the reference point for any subsequent SEARCH/REPLACE operations, since it reflects any auto-formatting or user-applied changes.
                |
                |By thoughtfully selecting between write_to_file and replace_in_file, you can make your file editing process smoother, safer, and more efficient.
                |    
            """.trimMargin()
            )
        }
        return sb.toString()
    }

    /**
     * Add custom instructions to the system prompt.
     *
     * 项目Rules文件加载
     *
     * @param modeCustomInstructions 当前模式指令
     * @param globalCustomInstructions 用户定义引导
     * @param cwd 主项目session cwd
     * @param mode 当前模式
     */
    private fun addCustomInstructions(
        modeCustomInstructions: String, globalCustomInstructions: String,
        cwd: String, mode: String, options: CustomInstructionOptions = CustomInstructionOptions(),
    ): String {
        // Output order is fixed: language preference, global instructions, mode instructions, then
        // one Rules section. That section holds mode rule files, ignore-file instructions, the
        // AGENTS file and generic rule files, in that order.
        val sections = mutableListOf<String>()
        var modeRuleContent = ""
        var usedRuleFile = ""
        // Load rule files, mode-specific rules -rules-{mode}
        if (mode.isNotEmpty()) {
            val modeRules = mutableListOf<String>()
            // 加载模式特定规则
            val composerDirs = getComposerDirectoriesForCwd(cwd)
            for(composerDir in composerDirs) {
                val modeRuleDir = composerDir.resolve("rules-${mode}")
                if (modeRuleDir.toFile().exists() && modeRuleDir.toFile().isDirectory) {
                    val ruleContent = mutableListOf<String>()
                    // Only regular files with non-blank content are kept, each headed by its file
                    // name. Files.list does not promise an order, so files within one directory
                    // can appear in any order; use closes the stream.
                    Files.list(modeRuleDir).use { stream ->
                        stream.forEach { entry ->
                            if (Files.isRegularFile(entry)) {
                                val content = Files.readString(entry).trim()
                                if (content.isNotEmpty()) {
                                    val filename = entry.name
                                    ruleContent.add("# Rules from $filename:\n$content")
                                }
                            }
                        }
                    }
                    modeRules.add(ruleContent.joinToString("\n\n"))
                }
            }
            if (modeRules.isNotEmpty()) {
                // Directory blocks are joined by blank lines and prefixed with a newline, e.g. two
                // directories give "\n<first>\n\n<second>". usedRuleFile names them in the
                // heading.
                modeRuleContent = "\n" + modeRules.joinToString("\n\n")
                usedRuleFile = "rules-$mode directories"
            }
        }

        // Add language preference
        sections.add(getPreferredLanguageInstructions())

        // Global and mode instructions are trimmed and inserted under their own headings; an empty
        // string skips the section.
        if (globalCustomInstructions.isNotEmpty()) {
            sections.add("Global Instructions:\n${globalCustomInstructions.trim()}")
        }

        // Add mode-specific instructions
        if (modeCustomInstructions.isNotEmpty()) {
            sections.add("Mode-specific Instructions:\n${modeCustomInstructions.trim()}")
        }

        // Add rule sections with proper headers if they have content
        val rules = mutableListOf<String>()

        // Add mode-specific rules first if they exist
        if (modeRuleContent.isNotEmpty()) {
            // The rule text keeps the leading newline of modeRuleContent, so a blank line follows
            // the heading.
            rules.add("# Rules from $usedRuleFile:\n$modeRuleContent")
        }

        // Add .clineignore instructions if present
        if (options.rooIgnoreInstructions != null && options.rooIgnoreInstructions!!.isNotEmpty()) {
            rules.add(options.rooIgnoreInstructions!!)
        }

        // AGENTS.md
        val agentContent = loadAgentRulesFile(cwd)
        if (agentContent.isNotEmpty()) {
            rules.add(agentContent)
        }

        // Add generic rules
        val genericRuleContent = loadRuleFiles(cwd)
        if (genericRuleContent.isNotEmpty()) {
            rules.add(genericRuleContent)
        }

        // The Rules heading appears only if at least one rule source produced text.
        if (rules.isNotEmpty()) {
            sections.add("Rules:\n\n${rules.joinToString("\n\n")}")
        }

        // 拼接
        val joinedSections = sections.joinToString("\n\n")
        // sections always holds the language entry, so the result is empty only when that entry is
        // empty and no other section was added.
        return if (joinedSections.isNotEmpty()) {
            (
                "\n" +
                    "====\n" +
                    "\n" +
                    "USER'S CUSTOM INSTRUCTIONS\n" +
                    "\n" +
                    "The following additional instructions are provided by the user, and should be followed to the best of your ability without interfering with the TOOL USE guidelines.\n" +
                    "\n" +
                    joinedSections + "            \n" +
                    "        "
                ).trimIndent()
        } else {
            ""
        }
    }

    private fun loadAgentRulesFile(cwd: String):String {
        try {
            // Check for AGENTS.md first
            val agentFileNames = listOf("AGENTS.md", "AGENT.md")
            // Only cwd itself is checked, AGENTS.md before AGENT.md. The first non-blank file
            // wins, so a blank AGENTS.md lets AGENT.md be used. Any exception, such as a read
            // failure, yields "".
            for (fileName in agentFileNames) {
                val agentFilePath = Paths.get(cwd, fileName)
                val file = agentFilePath.toFile()
                if (file.exists() && file.isFile) {
                    val content = file.readText(StandardCharsets.UTF_8).trim()
                    if (content.isNotEmpty()) {
                        return "# Agent Rules Standard (${file.name}):\n${content}"
                    }
                }
            }
        } catch (_: Exception) {
        }

        return ""
    }

    /**
     * 项目内rules文件
     */
    private fun loadRuleFiles(cwd: String): String {
        // 加载通用rules目录规则
        val composerDirs = getComposerDirectoriesForCwd(cwd)
        // Same scan as the rules-<mode> loop in addCustomInstructions, applied to the plain rules
        // directory of each composer directory. Unlike loadAgentRulesFile it has no catch, so read
        // errors propagate.
        val globalModeRules = mutableListOf<String>()
        for(composerDir in composerDirs) {
            val globalRuleDir = composerDir.resolve("rules")
            if (globalRuleDir.toFile().exists() && globalRuleDir.toFile().isDirectory) {
                val ruleContent = mutableListOf<String>()
                Files.list(globalRuleDir).use { stream ->
                    stream.forEach { entry ->
                        if (Files.isRegularFile(entry)) {
                            val content = Files.readString(entry).trim()
                            if (content.isNotEmpty()) {
                                val filename = entry.name
                                ruleContent.add("# Rules from $filename:\n$content")
                            }
                        }
                    }
                }
                globalModeRules.add(ruleContent.joinToString("\n\n"))
            }
        }
        if (globalModeRules.isNotEmpty()) {
            return "\n" + globalModeRules.joinToString("\n\n")
        }
        return ""
    }

    // Serialized by getProjectInfo: the id is written as project_id, while pathWithNamespace keeps
    // its Kotlin name.
    data class SimplifyGitlabProject(
        @SerializedName("project_id")
        val projectId: Long = 0L,
        val pathWithNamespace: String = ""
    )
}
