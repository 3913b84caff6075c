/*
 * Requirement variant that holds boolean flags keyed by string.
 */
package cn.lordario.kilo.jetbrains.composer.mode

class ToolRequirementMap(val requirement: Map<String, Boolean>) : ToolRequirement()
