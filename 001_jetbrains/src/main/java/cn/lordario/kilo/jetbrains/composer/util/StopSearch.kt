/*
 * Declares an internal, message-less RuntimeException subclass named StopSearch.
 */
package cn.lordario.kilo.jetbrains.composer.util

internal class StopSearch: RuntimeException()
