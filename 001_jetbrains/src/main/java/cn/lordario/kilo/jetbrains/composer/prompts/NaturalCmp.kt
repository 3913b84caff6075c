package cn.lordario.kilo.jetbrains.composer.prompts

/**
 * Natural order of strings: runs of digits compare by their number, the rest by character, so
 * "rule2" comes before "rule10". Equal numbers with more leading zeros come later ("a01" after
 * "a1").
 */
fun getNaturalCmp(): Comparator<String> = Comparator { a, b ->
    var i = 0
    var j = 0
    while (i < a.length && j < b.length) {
        if (a[i].isDigit() && b[j].isDigit()) {
            val startA = i
            val startB = j
            while (i < a.length && a[i].isDigit()) i++
            while (j < b.length && b[j].isDigit()) j++
            val numA = a.substring(startA, i).trimStart('0')
            val numB = b.substring(startB, j).trimStart('0')
            val byNumber = if (numA.length != numB.length) numA.length - numB.length else numA.compareTo(numB)
            if (byNumber != 0) return@Comparator byNumber
            val byZeros = (i - startA) - (j - startB)
            if (byZeros != 0) return@Comparator byZeros
        } else {
            if (a[i] != b[j]) return@Comparator a[i] - b[j]
            i++
            j++
        }
    }
    (a.length - i) - (b.length - j)
}
