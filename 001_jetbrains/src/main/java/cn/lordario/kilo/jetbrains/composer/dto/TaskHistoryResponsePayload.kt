/*
 * Carries one page of history items with its page index and the total page count.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class TaskHistoryResponsePayload(
    val requestId: String,
    val historyItems: List<HistoryItem>,
    val pageIndex: Int,
    val pageCount: Int,
)
