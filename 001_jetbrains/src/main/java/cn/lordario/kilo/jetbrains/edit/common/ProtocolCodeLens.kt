package cn.lordario.kilo.jetbrains.edit.common

import cn.lordario.kilo.jetbrains.common.Range

/** Lens command: stop the edit that is streaming. */
const val INLINE_EDIT_STOP = "coderider-kilo.inlineEdit.stop"

/** Lens command: keep the streamed edit. */
const val INLINE_EDIT_ACCEPT = "coderider-kilo.inlineEdit.accept"

/** Lens command: drop the streamed edit and restore the text. */
const val INLINE_EDIT_REJECT = "coderider-kilo.inlineEdit.reject"

/**
 * What a lens runs when clicked: its title, the command id and the command's arguments (the
 * edit's task id).
 */
data class ProtocolCommand(
    val title: String,
    val command: String? = null,
    val arguments: List<Any> = emptyList(),
)

/**
 * A code lens over a document range (offsets). A lens without a command only shows its title.
 */
data class ProtocolCodeLens(
    val range: Range,
    val command: ProtocolCommand,
)
