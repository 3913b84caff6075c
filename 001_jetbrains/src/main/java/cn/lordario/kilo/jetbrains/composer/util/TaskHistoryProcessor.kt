/*
 * Turns a full task history into one page of results by filtering, optional fuzzy search, sorting
 * and slicing. processRequest drops items with non-positive ts or blank task, applies the
 * favorites and search filters, passes the rest to sortTasks, then cuts a ten-item page. When a
 * search runs, the order of its results is the order that the mostRelevant sort keeps.
 */
package cn.lordario.kilo.jetbrains.composer.util

import cn.lordario.kilo.jetbrains.composer.dto.HistoryItem
import cn.lordario.kilo.jetbrains.composer.dto.TaskHistoryRequestPayload
import cn.lordario.kilo.jetbrains.composer.dto.TaskHistoryResponsePayload

/**
 * 处理任务历史请求的工具类
 */
object TaskHistoryProcessor {
    private const val PAGE_SIZE = 10
    
    /**
     * 处理任务历史请求
     */
    fun processRequest(
        taskHistory: List<HistoryItem>,
        currentWorkspace: String,
        request: TaskHistoryRequestPayload,
    ): TaskHistoryResponsePayload {
        // 过滤无效任务
        var filteredTasks = taskHistory.filter { it.ts > 0 && it.task.isNotBlank() }
        
        // 1. 收藏过滤
        if (request.favoritesOnly) {
            filteredTasks = filteredTasks.filter { it.isFavorited }
        }
        
        // 2. 搜索过滤（如果有搜索词，使用模糊搜索）
        val searchQuery = request.search
        if (!searchQuery.isNullOrBlank()) {
            // Each result carries matched positions used for highlighting, and under mostRelevant
            // the order of these results passes through untouched.
            val searchResults = FuzzySearchUtil.search(
                items = filteredTasks,
                query = searchQuery,
                selector = { it.task }
            )
            
            // 将搜索结果转换为 HistoryItem（带高亮）
            filteredTasks = searchResults.map { result ->
                result.item.copy().apply {
                    // The highlight is written onto the copy() result, not onto result.item.
                    highlight = FuzzySearchUtil.highlightMatches(task, result.positions)
                }
            }
        }
        
        // 3. 排序
        val sortedTasks = sortTasks(filteredTasks, request.sort, request.search)
        
        // 4. 分页
        val totalPages = if (sortedTasks.isEmpty()) 0 else (sortedTasks.size + PAGE_SIZE - 1) / PAGE_SIZE
        // Example: 25 items give 3 pages, so pageIndex 7 becomes 2 and -1 becomes 0; with no items
        // the index is 0.
        val pageIndex = request.pageIndex.coerceIn(0, maxOf(0, totalPages - 1))
        
        val startIndex = pageIndex * PAGE_SIZE
        // On that last page startIndex is 20 and endIndex is capped at 25.
        val endIndex = minOf(startIndex + PAGE_SIZE, sortedTasks.size)
        
        // The else branch is reached only for an empty list, since clamping otherwise keeps
        // startIndex below size.
        val pageItems = if (startIndex < sortedTasks.size) {
            sortedTasks.subList(startIndex, endIndex)
        } else {
            emptyList()
        }
        
        return TaskHistoryResponsePayload(
            requestId = request.requestId,
            historyItems = pageItems,
            pageIndex = pageIndex,
            pageCount = totalPages
        )
    }
    
    /**
     * 根据排序类型排序任务
     */
    private fun sortTasks(
        tasks: List<HistoryItem>,
        sortType: String,
        searchQuery: String?
    ): List<HistoryItem> {
        // Unknown sort strings fall back to newest; the Kotlin sorts are stable, so ties keep
        // their incoming order.
        return when (sortType) {
            "newest" -> tasks.sortedByDescending { it.ts }
            "oldest" -> tasks.sortedBy { it.ts }
            "mostExpensive" -> tasks.sortedByDescending { it.totalCost }
            "mostTokens" -> tasks.sortedByDescending { 
                it.tokensIn + it.tokensOut + it.cacheWrites + it.cacheReads 
            }
            "mostRelevant" -> {
                if (searchQuery.isNullOrBlank()) {
                    // 如果没有搜索词，降级为 newest
                    tasks.sortedByDescending { it.ts }
                } else {
                    // 搜索结果已经按相关性排序
                    tasks
                }
            }
            else -> {
                // 默认按最新排序
                tasks.sortedByDescending { it.ts }
            }
        }
    }
}
