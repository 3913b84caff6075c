/*
 * Ranks items by how well a query matches their text, and marks the matched characters for HTML
 * display. The search method lowercases both sides and runs fuzzyMatch on each item. It keeps only
 * items where every query character was found in order, then sorts them by score, with ties
 * keeping their input order. highlightMatches takes the returned positions and wraps each of those
 * characters in mark tags, escaping everything else.
 */
package cn.lordario.kilo.jetbrains.composer.util

/**
 * 模糊搜索工具类
 * 支持在文本中进行模糊匹配，并返回匹配分数和位置
 */
object FuzzySearchUtil {

    /**
     * 模糊匹配结果
     */
    data class FuzzyMatch<T>(
        val item: T,
        val score: Int,
        val positions: List<Int>
    )

    /**
     * 模糊搜索
     * @param items 要搜索的项目列表
     * @param query 搜索查询
     * @param selector 从项目中获取搜索文本的函数
     * @return 按分数降序排列的匹配结果
     */
    fun <T> search(items: List<T>, query: String, selector: (T) -> String): List<FuzzyMatch<T>> {
        /**
         * A blank or whitespace-only query matches nothing rather than everything.
         */
        if (query.isBlank()) return emptyList()

        val lowerQuery = query.lowercase()
        val results = mutableListOf<FuzzyMatch<T>>()

        for (item in items) {
            val text = selector(item).lowercase()
            val matchResult = fuzzyMatch(text, lowerQuery)

            if (matchResult != null) {
                results.add(FuzzyMatch(item, matchResult.score, matchResult.positions))
            }
        }

        // 按分数降序排序
        return results.sortedByDescending { it.score }
    }

    /**
     * 执行模糊匹配
     * @return 匹配结果，如果不匹配则返回 null
     */
    private fun fuzzyMatch(text: String, pattern: String): MatchResult? {
        if (pattern.isEmpty()) return null
        if (text.isEmpty()) return null

        var score = 0
        var patternIdx = 0
        val positions = mutableListOf<Int>()

        var lastMatchIdx = -1
        var consecutiveMatches = 0

        // Makes a single pass and takes each query character at its earliest position after the
        // previous match. A later alignment that would score higher is therefore never tried.
        for (i in text.indices) {
            if (patternIdx >= pattern.length) break

            if (text[i] == pattern[patternIdx]) {
                positions.add(i)
                patternIdx++
                score += 1

                // 连续匹配加分
                if (i == lastMatchIdx + 1) {
                    // A match at index 0 counts as consecutive, because lastMatchIdx starts at -1.
                    // Each further adjacent match earns 5 more than the one before it: +5, then
                    // +10, then +15.
                    consecutiveMatches++
                    score += 5 * consecutiveMatches // 连续匹配有额外奖励
                } else {
                    consecutiveMatches = 0
                }

                // 在开头或单词边界匹配加分
                if (i == 0) {
                    score += 10
                } else if (i > 0 && isSeparator(text[i - 1])) {
                    score += 8
                }

                lastMatchIdx = i
            }
        }

        // 如果没有完全匹配 pattern，不算匹配
        if (patternIdx != pattern.length) return null

        // 较短的文本得分更高
        score += (100 - text.length).coerceAtLeast(0)

        // Worked example: text foo_bar with query fb. The f at 0 scores 1+5+10 and the b at 4,
        // after an underscore, scores 1+8, making 25. The length bonus adds 100-7=93, for a total
        // of 118. Texts of 100 characters or more get no length bonus.
        return MatchResult(score, positions)
    }

    /**
     * 判断字符是否是分隔符
     */
    private fun isSeparator(c: Char): Boolean {
        return c in " _-/\\."
    }

    /**
     * 匹配结果
     */
    private data class MatchResult(
        val score: Int,
        val positions: List<Int>
    )

    /**
     * 高亮匹配的字符
     * @param text 原始文本
     * @param positions 匹配位置列表
     * @return 带有 HTML 标记的高亮文本
     */
    fun highlightMatches(text: String, positions: List<Int>): String {
        if (positions.isEmpty()) return escapeHtml(text)

        val result = StringBuilder()
        var lastIdx = 0

        /**
         * Positions beyond the text are skipped. Each matched character is escaped on its own, so
         * a matched < still comes out as &lt; inside the mark tags.
         */
        for (pos in positions.sorted()) {
            if (pos >= text.length) continue

            // 添加非匹配部分
            if (pos > lastIdx) {
                result.append(escapeHtml(text.substring(lastIdx, pos)))
            }

            // 添加匹配部分（高亮）
            result.append("<mark>")
            result.append(escapeHtml(text[pos].toString()))
            result.append("</mark>")

            lastIdx = pos + 1
        }

        // 添加剩余部分
        if (lastIdx < text.length) {
            result.append(escapeHtml(text.substring(lastIdx)))
        }

        return result.toString()
    }

    /**
     * 转义 HTML 特殊字符
     */
    private fun escapeHtml(s: String): String {
        // The ampersand is replaced first, so the entities added after it are not escaped a second
        // time.
        return s.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }
}
