/*
 * Pairs a mutable list of user content blocks with a flag that says whether file details are
 * included.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock

internal data class ComposerRecursivelyMakeClineRequestsStackItem(
    val userContent: MutableList<ContentBlock>,
    val includeFileDetails: Boolean
)
