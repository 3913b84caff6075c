/*
 * Describes one task history query; by default it covers all workspaces, newest first, unfiltered,
 * first page, with no search.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class TaskHistoryRequestPayload(
    val requestId: String,
    val workspace: String = "all",
    val sort: String = "newest",
    val favoritesOnly: Boolean = false,
    val pageIndex: Int = 0,
    val search: String? = null,
)
