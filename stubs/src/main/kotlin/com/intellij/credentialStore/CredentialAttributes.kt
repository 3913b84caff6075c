// Stand-in for the IntelliJ Platform's generateServiceName (called members only).
package com.intellij.credentialStore

fun generateServiceName(subsystem: String, key: String): String = "$subsystem - $key"
