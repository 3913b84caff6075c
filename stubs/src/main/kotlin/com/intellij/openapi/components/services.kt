// Stand-in for the IntelliJ Platform's Kotlin service helpers (called members only).
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T {
    val serviceClass = T::class.java
    return ApplicationManager.getApplication().getService(serviceClass)
        ?: serviceNotFoundError(ApplicationManager.getApplication(), serviceClass)
}

inline fun <reified T : Any> ComponentManager.service(): T {
    val serviceClass = T::class.java
    return getService(serviceClass) ?: serviceNotFoundError(this, serviceClass)
}

fun serviceNotFoundError(componentManager: ComponentManager, key: Class<*>): Nothing =
    throw RuntimeException("Cannot find service ${key.name} (componentManager=$componentManager)")
