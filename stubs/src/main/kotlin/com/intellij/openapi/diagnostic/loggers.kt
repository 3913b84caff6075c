// Stand-in for the IntelliJ Platform's Kotlin logger helpers (called members only).
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun <T : Any> T.thisLogger(): Logger = Logger.getInstance(javaClass)
