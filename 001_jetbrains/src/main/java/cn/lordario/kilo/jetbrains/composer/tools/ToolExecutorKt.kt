/*
 * Rejects a tool call that the current mode does not permit. validateToolUse resolves the mode
 * named by slug against the project's custom modes from ComposerModeManager. It then asks
 * isToolAllowedFromMode using the block's parameters, and throws CustomException when the answer
 * is false.
 */
@file:JvmName("ToolExecutorKt")

package cn.lordario.kilo.jetbrains.composer.tools

import cn.lordario.kilo.jetbrains.common.CustomException
import cn.lordario.kilo.jetbrains.composer.mode.ComposerModeManager
import cn.lordario.kilo.jetbrains.composer.mode.FindModeProvider
import cn.lordario.kilo.jetbrains.composer.mode.isToolAllowedFromMode
import com.intellij.openapi.components.service

/**
 * Validates tool usage and throws appropriate errors
 */
internal fun validateToolUse(
    toolName: ToolName,
    slug: String,
    context: ToolContext,
    toolRequirement: Map<String, String>? = null,
    toolParams: Map<String, Boolean>? = null // All tool parameters
) {
    fun isToolAllowedForMode(
        tool: String,
        slug: String,
        context: ToolContext,
    ): Boolean {
        val composerSettingsService = context.project.service<ComposerModeManager>()
        // The custom-mode list travels with the slug so that user-defined modes are considered in
        // the permission check.
        return isToolAllowedFromMode(
            tool,
            FindModeProvider(
                slug,
                composerSettingsService.getAllCustomModes()
            ),
            toolParams = context.block.params,
        )

    }

    if (!isToolAllowedForMode(
            toolName.toIdentifier(),
            slug,
            context
        )
    ) {
        // Failure is signalled only by this exception; a permitted call simply returns Unit.
        throw CustomException("Tool ${toolName.toIdentifier()} is not allowed in $slug mode.")
    }
}
