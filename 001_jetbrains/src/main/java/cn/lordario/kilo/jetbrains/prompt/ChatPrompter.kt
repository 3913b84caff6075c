package cn.lordario.kilo.jetbrains.prompt

import cn.lordario.kilo.jetbrains.common.ChatMessage
import cn.lordario.kilo.jetbrains.common.Speaker
import cn.lordario.kilo.jetbrains.common.Status
import cn.lordario.kilo.jetbrains.composer.prompts.RULE_TYPE_TO_FILE
import cn.lordario.kilo.jetbrains.composer.prompts.getProjectMemoryContent
import cn.lordario.kilo.jetbrains.config.ModelsConfiguration
import com.intellij.openapi.project.Project
import java.io.File

/**
 * The messages of one chat request, the system prompt first, and the stop words of the model.
 */
data class ChatPromptResult(
    val completionMessages: List<ChatMessage>,
    val stopWords: List<String>? = null,
)

private const val CHAT_SYSTEM_PROMPT =
    "You are a programming assistant inside a JetBrains IDE. Answer the user's questions about code clearly and " +
        "concisely. Put code in fenced Markdown blocks with the language named, so it can be inserted into the editor."

/**
 * A manual rule mentioned in the user's text: "@" and the rule file's path, as the chat page's rule
 * list gives it (rulePath), ending in "_manual.md".
 */
private val MANUAL_RULE_MENTION = Regex("""@(\S+?_manual\.md)""")

/**
 * The system prompt (with the project's chat rules, the manual rules the latest question mentions
 * and, with [useMemory], the project memory), then the conversation, oldest first. The oldest turns
 * are dropped while the whole exceeds the context window of [modelId] (about four characters a
 * token); the latest message always stays.
 */
fun forgeChatPrompt(messages: List<ChatMessage>, useMemory: Boolean, modelId: String, project: Project): ChatPromptResult {
    val basePath = project.basePath ?: ""
    val system = StringBuilder(CHAT_SYSTEM_PROMPT)
    readRules(basePath)?.let { system.append("\n\n<rules>\n").append(it).append("\n</rules>") }
    messages.lastOrNull { it.speaker == Speaker.human }?.text?.let(::extractManualRulesFromPrompt)?.let {
        system.append("\n\n<manual_rules>\n").append(it).append("\n</manual_rules>")
    }
    if (useMemory) {
        getProjectMemoryContent(basePath)?.takeIf { it.isNotBlank() }?.let {
            system.append("\n\n<project_memory>\n").append(it).append("\n</project_memory>")
        }
    }

    val history = messages.filter { it.speaker != Speaker.system }.toMutableList()
    val models = ModelsConfiguration.getInstance().loomModels
    val model = models[modelId] ?: models.values.firstOrNull { it.id == modelId }
    val budget = (model?.getContextLength(true) ?: ModelsConfiguration.DEFAULT_CONTEXT_LENGTH).toLong() * 4
    var size = system.length.toLong() + history.sumOf { (it.text?.length ?: 0).toLong() }
    while (history.size > 1 && size > budget) {
        size -= history.removeAt(0).text?.length ?: 0
    }

    val systemMessage = ChatMessage(speaker = Speaker.system, status = Status.finished, text = system.toString())
    return ChatPromptResult(listOf(systemMessage) + history)
}

/**
 * The contents of the manual rule files the text mentions, each under its file name; null when it
 * mentions none that can be read.
 */
fun extractManualRulesFromPrompt(text: String): String? {
    val rules = MANUAL_RULE_MENTION.findAll(text)
        .map { it.groupValues[1] }
        .distinct()
        .mapNotNull { path ->
            val file = File(path)
            if (!file.isAbsolute || !file.isFile) return@mapNotNull null
            runCatching { "# ${file.name}\n${file.readText().trim()}" }.getOrNull()
        }
        .toList()
    return if (rules.isEmpty()) null else rules.joinToString("\n\n")
}

/**
 * The rule files under <basePath>/.coderider/rules that apply to every chat: those ending in
 * "_auto.md" or "_chat.md", in path order.
 */
private fun readRules(basePath: String): String? {
    if (basePath.isEmpty()) return null
    val root = File(basePath, ".coderider/rules")
    val suffixes = listOf(RULE_TYPE_TO_FILE[0], RULE_TYPE_TO_FILE[1]).map { "_$it.md" }
    val rules = root.walkTopDown()
        .filter { file -> file.isFile && suffixes.any { file.name.endsWith(it) } }
        .sortedBy { it.path }
        .mapNotNull { runCatching { "# ${it.name}\n${it.readText().trim()}" }.getOrNull() }
        .toList()
    return if (rules.isEmpty()) null else rules.joinToString("\n\n")
}
