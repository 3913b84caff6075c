/*
 * Declares a top-level mode slug string, reachable from Java through the CommonsKt class.
 */
@file:JvmName("CommonsKt")

package cn.lordario.kilo.jetbrains.composer.common

val defaultModeSlug = "code"
