/*
 * Requirement variant that holds one boolean flag.
 */
package cn.lordario.kilo.jetbrains.composer.mode

class ToolRequirementBoolean(val requirement: Boolean) : ToolRequirement()
