/*
 * Pairs the user's content blocks with a flag saying whether file details are included.
 */
package cn.lordario.kilo.jetbrains.composer.dto

class StackItem(
    val userContent: List<ContentBlock>,
    val includeFileDetails: Boolean
)
