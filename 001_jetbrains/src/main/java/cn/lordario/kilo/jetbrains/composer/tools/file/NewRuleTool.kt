/*
 * Creates a rule file for the agent. It validates the filename parameter, pins the file's location
 * to .coderider/rules under the project base path, and then hands the tool block to
 * FileService.handleWriteOrReplaceFile. The class never writes the file itself; it overwrites the
 * block's path parameter with the computed location before delegating, so any path the model sent
 * is ignored. During partial execution a missing or not-yet-valid filename makes it return quietly
 * instead of throwing, so only a complete block can fail validation.
 */
package cn.lordario.kilo.jetbrains.composer.tools.file

import cn.lordario.kilo.jetbrains.composer.service.FileService
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * NewRuleTool - Create new rule files for the agent
 *
 * This tool:
 * - Restricts creation to the .coderider/rules/ directory only
 * - Validates filename has required suffix (_auto.md, _chat.md, _loom.md, or _manual.md)
 * - Delegates to FileService.handleWriteOrReplaceFile
 *
 * Example usage:
 * <new_rule>
 * <filename>kotlin-style_auto.md</filename>
 * <content>
 * ## Brief overview
 * Kotlin coding standards for this project
 * ...
 * </content>
 * </new_rule>
 */
class NewRuleTool : BaseToolExecutor(ToolName.NEW_RULE) {

    /**
     * Both parameters must be present: filename is validated here, and content goes through
     * untouched to the file service.
     */
    override fun getRequiredParameters(): List<String> {
        return listOf("filename", "content")
    }

    override suspend fun doExecute(context: ToolContext) {
        // Validate filename
        val llmFilename = context.getParam("filename")
        if (llmFilename.isNullOrBlank()) {
            if (context.isPartial) return // the name has not streamed in yet
            // On a complete block an empty name is an error, and the message gives the model an
            // example name to retry with.
            throw IllegalArgumentException("Parameter 'filename' cannot be empty. Provide a valid filename like 'kotlin-style_auto.md'")
        }

        // Extract ONLY the filename from the path provided by LLM
        // This prevents LLM from specifying arbitrary paths
        val filename = java.nio.file.Paths.get(llmFilename).fileName.toString()

        // Validate filename suffix
        val validSuffixes = listOf("_auto.md", "_chat.md", "_loom.md", "_manual.md")
        // The suffix is matched on the stripped name, so "../../x_auto.md" becomes "x_auto.md" and
        // passes. "rule.md" fails, and so does "x_AUTO.md", because endsWith is case-sensitive.
        val hasValidSuffix = validSuffixes.any { filename.endsWith(it) }

        if (!hasValidSuffix) {
            if (context.isPartial) return // the name may still be streaming in
            // The message lists all four accepted suffixes so the model can correct the name.
            throw IllegalArgumentException(
                "Filename must end with: ${validSuffixes.joinToString(", ")}"
            )
        }

        // Construct the correct path: .coderider/rules/{filename}
        val rulesRoot = getRulesRoot(context.project)
        // For example, base /work/app with style_auto.md gives
        // /work/app/.coderider/rules/style_auto.md.
        val correctPath = rulesRoot.resolve(filename).toString()

        // Update the tool block with the corrected path
        context.block.params?.put("path", correctPath)

        // Delegate to FileService.handleWriteOrReplaceFile
        val fileService = context.project.service<FileService>()
        // The service receives the same block, now carrying the computed path, together with the
        // composer. Approval and the actual write happen there, not in this class.
        fileService.handleWriteOrReplaceFile(context.block, context.composer)
    }

    /**
     * Gets or creates the rules directory root (.coderider/rules/)
     */
    private fun getRulesRoot(project: Project): Path {
        // Without a base path there is nowhere to anchor the rules directory, so this throws
        // instead of falling back to a relative path.
        val basePath = project.basePath ?: throw IllegalStateException("No project base path")
        val rulesRoot = Paths.get(basePath, ".coderider", "rules")

        // createDirectories also builds a missing .coderider parent. This also runs on partial
        // calls once the streamed filename has a valid suffix.
        if (!Files.exists(rulesRoot)) {
            Files.createDirectories(rulesRoot)
        }

        return rulesRoot
    }

    /**
     * The suffix list in this text is the model's only guide, so it must stay in step with
     * validSuffixes in doExecute, or the model will propose names that get rejected.
     */
    override fun getDescription(context: DescriptionContext): String {
        return """## new_rule
Description: Create a new rule file to guide AI behavior. Rules are automatically loaded into future conversations.

Parameters:
- filename: (required) Rule filename with required suffix. Examples: "kotlin-style_auto.md", "communication-prefs_chat.md"
- content: (required) Complete markdown content for the rule

Filename suffixes:
- _auto.md: Always applied
- _chat.md: Chat mode only
- _loom.md: Loom mode only
- _manual.md: Manual selection

Content structure (recommended):

## Brief overview
[1-2 sentence description]

## Communication style
[Your preferences]

## Development workflow
[Your workflow preferences]

## Coding best practices
[Language-specific conventions]

## Project context
[Project-specific information]

Usage:
<new_rule>
<filename>kotlin-style_auto.md</filename>
<content>
Your rule content here
</content>
</new_rule>

Example: Creating a Kotlin coding style rule

<new_rule>
<filename>kotlin-style_auto.md</filename>
<content>
## Brief overview
Kotlin coding standards and best practices for this project.

## Communication style
- Be concise but thorough in explanations
- Always explain why, not just what
- Use code examples when helpful

## Development workflow
- Write tests for new features
- Use meaningful commit messages
- Prefer small, focused changes

## Coding best practices
- Use data classes for DTOs and simple value objects
- Prefer val over var whenever possible
- Use sealed classes for type-safe state representation
- Leverage extension functions for utility methods
- Always handle nullability explicitly with safe calls (?.)

## Project context
- This is an IntelliJ IDEA plugin using Kotlin 2.1.20
- We follow IntelliJ Platform SDK conventions
- Use coroutines with proper scope management
</content>
</new_rule>

Example: Creating a communication preference rule

<new_rule>
<filename>communication-prefs_auto.md</filename>
<content>
## Brief overview
My personal communication and working style preferences.

## Communication style
- I prefer detailed explanations over brief summaries
- Always explain your reasoning and trade-offs
- Don't hesitate to suggest better approaches
- Ask clarifying questions before making assumptions

## Development workflow
- Show me the plan before making major changes
- Break complex tasks into smaller steps
- Explain any non-obvious design decisions

## Other guidelines
- Use real examples when explaining concepts
- Point out potential issues or edge cases
- Suggest optimizations when you see opportunities
</content>
</new_rule>

Important notes:
- Be specific and actionable, not generic
- Focus on YOUR preferences and project context
- Rules are cumulative - multiple can be active
- Use descriptive filenames"""
    }
}
