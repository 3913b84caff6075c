// Stand-in for the bundled ai.grazie toLinkedSet (called members only).
package ai.grazie.utils

fun <T> Iterable<T>.toLinkedSet(): LinkedHashSet<T> = toCollection(LinkedHashSet())
