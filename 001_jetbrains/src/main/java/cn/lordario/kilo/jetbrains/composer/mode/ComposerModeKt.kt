/*
 * Assembles the mode information given to the model and decides whether a tool may run in the
 * current mode. Per-slug prompt overrides from ComposerConfiguration replace a mode's built-in
 * text field by field. getAllModesWithPrompts merges the default modes, with overrides applied,
 * with the project's custom modes, and getModesSection renders that list. isToolAllowedFromMode
 * checks a tool in this order: always-available tools, then experiment flags, then requirements,
 * then the mode's tool groups. For edit tools it also checks the target path with
 * doesFileMatchRegex.
 */
package cn.lordario.kilo.jetbrains.composer.mode

import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.composer.config.ComposerConfiguration
import cn.lordario.kilo.jetbrains.composer.tools.ToolDefinitions
import cn.lordario.kilo.jetbrains.composer.tools.ToolGroup
import cn.lordario.kilo.jetbrains.composer.tools.ToolName

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import java.util.regex.Pattern

/**
 * The presence of any of these keys in the tool parameters marks a call as an edit, which turns on
 * the file-pattern check.
 */
val EDIT_OPERATION_PARAMS = listOf(
    "diff", "content", "operations", "search", "replace", "args", "line"
)

fun getModeSelection(composerMode: ComposerMode): ModeSelection {
    val customPrompt = ComposerConfiguration.getInstance().state.customModePrompts
    // Each field falls back on its own, so an override that sets only roleDefinition keeps the
    // mode's own instructions and description.
    val roleDefinition = customPrompt[composerMode.slug]?.roleDefinition ?: composerMode.roleDefinition
    val customInstructions = customPrompt[composerMode.slug]?.customInstructions ?: composerMode.customInstructions
    val description = customPrompt[composerMode.slug]?.description ?: composerMode.description
    return ModeSelection(roleDefinition, customInstructions, description)
}

fun getModesSection(project: Project): String {
    return buildString {
        val allModes = getAllModesWithPrompts(project)
        // Continuation lines of whenToUse are indented four spaces so they stay under the bullet,
        // and roleDefinition is shown when whenToUse is null.
        append(
            """
====
    
MODES

- These are the currently available modes:

${
                allModes.joinToString("\n") { mode ->
                    val description = mode.whenToUse?.replace("\n", "\n    ") ?: mode.roleDefinition
                    "* ${mode.name} mode (${mode.slug}) - ${description}"
                }
            }
    
""".trimIndent()
        )
        append(
            "If the user asks you to create or edit a new mode for this project, you should read the instructions by using the fetch_instructions tool, like this:\n" +
                    "<fetch_instructions>\n" +
                    "<task>create_mode</task>\n" +
                    "</fetch_instructions>"
        )
    }
}

fun getAllModesWithPrompts(project: Project): List<ComposerMode> {
    val allModes = mutableListOf<ComposerMode>()
    val customPrompt = ComposerConfiguration.getInstance().state.customModePrompts
    val modeManager = project.service<ComposerModeManager>()
    val allCustomModes = modeManager.getAllCustomModes()
    for (defaultMode in ComposerMode.DEFAULT_MODES) {
        // A custom mode with a default's slug replaces that default, and it appears after all
        // remaining defaults. Prompt overrides are applied only to defaults.
        if (allCustomModes.none { it.slug == defaultMode.slug }) {
            val effectMode = customPrompt[defaultMode.slug]?.cloneModeWithNewPrompt(defaultMode) ?: defaultMode
            allModes.add(effectMode)
        }
    }
    allModes.addAll(allCustomModes)
    return allModes
}

fun isToolAllowedFromMode(
    tool: String?,
    modeProvider: ToolModeProvider,
    toolRequirements: ToolRequirement? = null,
    toolParams: Map<String, String?>? = null,
    experiments: Map<String, Boolean>? = null
): Boolean {
    if (tool == null) {
        return false
    }
    val toolName = ToolName.fromIdentifier(tool)
    // Always-available tools skip every later check, including the check for an active mode.
    if (toolName in ToolDefinitions.ALWAYS_AVAILABLE_TOOLS) {
        return true
    }
    // A tool listed among the experiment identifiers is blocked unless its flag is exactly true,
    // so a missing flag counts as off.
    if (experiments != null && tool in ToolDefinitions.EXPERIMENT_IDS.values && experiments[tool] != true
    ) {
        return false
    }
    if (toolRequirements != null) {
        if (toolRequirements is ToolRequirementMap) {
            // Only an explicit false blocks the tool, and a tool without an entry passes.
            if (toolRequirements.requirement[tool] == false) {
                return false
            }
        } else if (toolRequirements is ToolRequirementBoolean) {
            if (!toolRequirements.requirement) {
                return false
            }
        }
    }
    val mode = modeProvider.getMode() ?: return false
    // The first non-null group that contains the tool decides the result, and later groups are
    // never consulted.
    for ((group, option) in mode.groups) {
        if (group == null) {
            continue
        }
        val groupConfig = ToolDefinitions.getToolsInGroup(group)
        if (toolName in groupConfig) {
            if (option == null) {
                return true
            }
            val fileRegex = option.fileRegex
            // Example: a call with path "src/a.kt" and a "content" key, under the pattern
            // "\\.md$", fails the match and throws. A call with no path or no edit key is allowed.
            if (group == ToolGroup.EDIT && fileRegex != null && toolParams != null) {
                val filePath = toolParams["path"]
                val isEditOperation = EDIT_OPERATION_PARAMS.any { it in toolParams }
                if (filePath != null && isEditOperation) {
                    if (!doesFileMatchRegex(filePath, fileRegex)) {
                        // This throws rather than returning false, so the caller receives a
                        // message naming the pattern, its optional description and the rejected
                        // path.
                        throw CustomException(
                            """
                    ${"Tool '$tool' in mode '${mode.slug}'"} can only edit files matching pattern: ${fileRegex}${
                                option.description?.let { " ($it)" } ?: ""
                            }. Got: $filePath
                """.trimIndent()
                        )
                    }
                }
            }
            return true
        }
    }
    return false
}

fun doesFileMatchRegex(filePath: String, pattern: String): Boolean {
    return try {
        // find() accepts a match anywhere in the path, so "\\.md$" matches "docs/readme.md"
        // without matching the whole string.
        Pattern.compile(pattern).matcher(filePath).find()
    } catch (error: Exception) {
        println("Invalid regex pattern: $pattern, error: ${error.message}")
        // An invalid pattern counts as no match, so any edit under that pattern is rejected by the
        // exception above.
        false
    }
}
