/*
 * Sealed base for a tool requirement, held as a flag or a map.
 */
package cn.lordario.kilo.jetbrains.composer.mode

sealed class ToolRequirement
