/*
 * The arguments are swapped so ts is compared in descending order, for example ts 5 sorts before
 * ts 3.
 */
package cn.lordario.kilo.jetbrains.composer

import cn.lordario.kilo.jetbrains.composer.dto.HistoryItem

// Orders history items newest first
internal class ComposerGetExtensionStateComparator : Comparator<HistoryItem> {
    override fun compare(a: HistoryItem, b: HistoryItem): Int {
        return compareValues(b.ts, a.ts)
    }
}
