/*
 * Routes each emitted event to the listeners stored under its exact runtime class, calling them in
 * registration order.
 */
package cn.lordario.kilo.jetbrains.composer.event

import kotlin.reflect.KClass

open class EventEmitter<E : Any> {
    private val listeners = mutableMapOf<KClass<out E>, MutableList<(E) -> Unit>>()

    fun <T : E> on(type: KClass<T>, listener: (T) -> Unit) {
        listeners.getOrPut(type) { mutableListOf() }.add(listener as (E) -> Unit)
    }

    fun <T : E> off(type: KClass<T>, listener: (T) -> Unit) {
        listeners[type]?.remove(listener as (E) -> Unit)
    }

    fun emit(event: E) {
        // Lookup uses the exact runtime class, so listeners registered on a supertype never fire
        // for a subclass event.
        listeners[event::class]?.forEach { it(event) }
    }
}
