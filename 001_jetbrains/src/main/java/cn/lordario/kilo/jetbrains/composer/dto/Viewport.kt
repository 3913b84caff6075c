/*
 * Pairs a width and a height as plain integers, and nothing here checks their range.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class Viewport(val width: Int, val height: Int)
